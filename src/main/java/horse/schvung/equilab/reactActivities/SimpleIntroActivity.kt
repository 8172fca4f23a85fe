/*
 * Shows the React Native "SimpleIntro" subscription offer and drives its purchase flow through
 * PremiumBilling. onCreate registers a purchase listener, starts the billing connection in a
 * coroutine, and launches React with cached prices, the user id and the trial-reminder flag.
 * startPurchase works only after the connection reports OK. A completed purchase syncs, opens a
 * follow-up screen chosen by the TrialReminder experiment and finishes, while failure or cancel
 * just tells React to stop showing loading. The billing connection is ended both on success and in
 * onDestroy.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.PremiumBilling
import app.ui.binding.ReactBaseBinding
import com.android.billingclient.api.BillingClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.revenuecat.purchases.Purchases
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimpleIntroActivity : ReactBaseActivity() {

    private var subscriptionManager: PremiumBilling? = null
    /**
     * Becomes true only when connectClient returns OK; until then startPurchase does nothing.
     */
    private var canPurchase = false
    private var purchaseTracker: PremiumEntryPoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        reactRootView?.setBackgroundResource(R.color.background_react_grey)
        binding.reactNativeBaseView.addView(reactRootView)

        subscriptionManager = PremiumBilling(this);

        subscriptionManager?.addListener(object : PremiumBilling.PurchaseListener {
            // Success path: sets result code 54323 for the caller, syncs purchases, opens the
            // trial reminder screen when the experiment is on and the onboarding popup otherwise,
            // then finishes.
            override fun onRefreshed() {
                purchaseTracker?.logBoughtFrom(this@SimpleIntroActivity)
                subscriptionManager?.endConnectionIfReady()
                setResult(54323)
                Purchases.sharedInstance.syncPurchases()
                if(Experiments.TrialReminder().isEnabled()){
                    startActivity(Intent(this@SimpleIntroActivity, TrialReminderNotificationActivity::class.java))
                } else{
                    startActivity(
                        PremiumOnboardingPopup.createIntent(this@SimpleIntroActivity, true)
                    )
                }
                finish()
            }

            // Failure and cancel send the same loadingPremiumChanged event with isLoading false,
            // using the app-wide React context instead of this activity's.
            override fun onFailed() {
                val loadingMap: WritableMap = Arguments.createMap()
                loadingMap.putBoolean("isLoading", false)
                getCommunicatorModule()?.sendEvent(App.instance.reactNativeHost.reactInstanceManager?.currentReactContext,
                    "loadingPremiumChanged",
                    loadingMap)
            }

            override fun onCancelled() {
                val loadingMap: WritableMap = Arguments.createMap()
                loadingMap.putBoolean("isLoading", false)
                getCommunicatorModule()?.sendEvent(App.instance.reactNativeHost.reactInstanceManager?.currentReactContext,
                    "loadingPremiumChanged",
                    loadingMap)
            }

        })

        // Launched on the main dispatcher, so onCreate goes on to start React without waiting for
        // the connection result.
        CoroutineScope(Dispatchers.Main).launch {
            if (subscriptionManager?.connectClient() == BillingClient.BillingResponseCode.OK) {
                canPurchase = true
            }
        }

        val props = Bundle()
        val writableMap = Arguments.createMap()
        writableMap.putArray("prices", SubscriptionPriceRetriever.getCachedPrices())
        writableMap.putString("userId", AppUtils.getCurrentUserId())
        writableMap.putBoolean("isTrialReminderEnabled", Experiments.TrialReminder().isEnabled())
        // The map is converted to a Bundle because startReactApplication takes its initial props
        // as a Bundle.
        props.putAll(Arguments.toBundle(writableMap))
        reactRootView?.startReactApplication(instanceManager, "SimpleIntro", props)
    }

    fun startPurchase(offer: String) {
        // Without a current user id the purchase is abandoned before any check or log.
        val userId = AppUtils.getCurrentUserId() ?: return
        // No else branch: a purchase attempted before the connection is ready is silently dropped.
        if (canPurchase) {
            CrashReporter.log("User Tries to buy$userId")
            CrashReporter.log("Product is $offer")
            // The reason follows the same TrialReminder check that picks the screen tracked in
            // onResume.
            subscriptionManager?.launchPurchaseFlow(this, offer, userId,
                if(Experiments.TrialReminder().isEnabled()) SubscriptionReason.TrialReminder else SubscriptionReason.SimplifiedIntro
            )
        }

    }

    override fun onDestroy() {
        subscriptionManager?.endConnectionIfReady()
        super.onDestroy()
    }

    /**
     * Runs on every resume, so coming back to this screen logs the screen and the promotion event
     * again.
     */
    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "SimpleIntro")
        if(Experiments.TrialReminder().isEnabled()){
            SegmentAnalyticsScreen.TrialReminder.trackScreen()
            SegmentAnalyticsEvent.SubscriptionPromotionShown.trackEvent(
                mapOf("reason" to SubscriptionReason.TrialReminder))
        } else{
            SegmentAnalyticsScreen.SimplifiedIntro.trackScreen()
            SegmentAnalyticsEvent.SubscriptionPromotionShown.trackEvent(
                mapOf("reason" to SubscriptionReason.SimplifiedIntro)
            )
        }
        super.onResume()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, SimpleIntroActivity::class.java)
        }
    }
}
