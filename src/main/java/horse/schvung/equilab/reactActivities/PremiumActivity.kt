/*
 * Shows the React Native "BuyScreen" purchase screen and connects it to Google Play billing
 * through PremiumBilling. The companion's createIntent records analytics and packs the reason,
 * entry point name and caller params into extras. onCreate reads them back, builds the React props
 * and connects the billing client; buyProduct only starts a purchase once that connection has
 * reported 0. A refreshed purchase sets `purchased`, sets result 54323 and finishes. onDestroy
 * then hands the flag to the React promise and to onResultCallback, and clears both.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import base.ReactBaseActivity
import com.facebook.react.bridge.Arguments
import com.revenuecat.purchases.Purchases
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.PremiumBilling
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.ReactCommunicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PremiumActivity : ReactBaseActivity() {

    companion object {
        /**
         * Both analytics calls run when the intent is built, not when the activity starts, so
         * building an intent counts as the promotion being shown.
         */
        fun createIntent(
            context: Context,
            subscriptionReason: SubscriptionReason,
            entryPoint: PremiumEntryPoint?,
            params: Bundle?,
            eventParams: Map<String, Any?>? = null,
        ): Intent {
            entryPoint?.logOpenedFrom(context)
            SegmentAnalyticsEvent.SubscriptionPromotionShown.trackEvent(
                mapOf(Pair("reason", subscriptionReason.id))
            )

            return Intent(context, PremiumActivity::class.java).also {
                it.putExtra("params", params)
                // The map is copied into a HashMap so it can travel as a Serializable extra;
                // buildReactParams reads it back as a HashMap.
                eventParams?.let { map -> it.putExtra("event_params", HashMap(map)) }
                if (subscriptionReason == SubscriptionReason.RecurringPopup) {
                    it.putExtra("recurringBuyScreen", true)
                }
                // A null entry point is stored as an empty name, so onCreate still finds the extra
                // and looks that empty name up.
                it.putExtra("enum_id", entryPoint?.name ?: "")
                it.putExtra("reason_id", subscriptionReason.id)
            }
        }

        // Notified with the purchase result when the screen is destroyed
        var onResultCallback: ((Boolean) -> Unit)? = null

    }

    /**
     * Created in onCreate and shared by buyProduct, the purchase listener and onDestroy.
     */
    var purchaseManager: PremiumBilling? = null

    /**
     * Stays false until connectClient returns 0; until then buyProduct does nothing.
     */
    var canPurchase = false
    /**
     * Read in onDestroy; only onRefreshed sets it, so a screen closed in any other way reports
     * false.
     */
    var purchased = false

    var entryPoint: PremiumEntryPoint? = null
    private var eventParams: Map<String, Any?>? = null
    /**
     * On a refreshed purchase it logs the entry point, closes billing, marks the purchase, sets
     * the result, syncs with RevenueCat and finishes, which leads to onDestroy reporting true.
     */
    private val purchaseListener = object : PremiumBilling.PurchaseListener {
        override fun onRefreshed() {
            entryPoint?.logBoughtFrom(this@PremiumActivity)
            purchaseManager?.endConnectionIfReady()
            purchased = true
            setResult(54323)
            Purchases.sharedInstance.syncPurchases()
            finish()
        }

        override fun onFailed() {
        }

        override fun onCancelled() {
        }
    }

    /**
     * Nothing happens without a current user id or before billing connects; a missing or unknown
     * reason id falls back to SubscriptionReason.Unknown.
     */
    fun buyProduct(id: String) {
        AppUtils.getCurrentUserId()?.let { userId ->
            if (canPurchase) {
                CrashReporter.log("User Tries to buy$userId")
                CrashReporter.log("Product is $id")
                val reasonId = intent.getStringExtra("reason_id") ?: ""
                val subscriptionReason = SubscriptionReason.findById(reasonId)
                    ?: SubscriptionReason.Unknown
                purchaseManager?.launchPurchaseFlow(this, id, userId, subscriptionReason)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildReactParams(): Bundle {
        val params = intent.getBundleExtra("params")
        // API 33 added the typed getSerializableExtra; older versions use the untyped form with a
        // safe cast. Either result is then cast unchecked to a string-keyed map.
        eventParams = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("event_params", HashMap::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("event_params") as? HashMap<*, *>
        }) as Map<String, Any?>?
        val isFromRecurringBuyPopup = intent.getBooleanExtra("recurringBuyScreen", false)
        // The raw id string, not the enum, goes to React as subscriptionReason; it is empty when
        // the extra is missing.
        val subscriptionReason = intent.getStringExtra("reason_id") ?: ""

        val fullParams = Arguments.createMap()
        fullParams.putArray("prices", SubscriptionPriceRetriever.getCachedPrices())

        return Bundle().apply {
            params?.let {
                // Only dismissWithCross is forwarded from the caller's bundle; its other keys are
                // dropped.
                putBoolean("dismissWithCross", it.getBoolean("dismissWithCross"))
            }
            putString("userId", AppUtils.getCurrentUserId())
            putBoolean("recurringBuyScreen", isFromRecurringBuyPopup)
            putString("subscriptionReason", subscriptionReason)
            // The cached prices pass through a React map so that Arguments.toBundle turns them
            // into a "prices" entry in the props bundle.
            putAll(Arguments.toBundle(fullParams))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_react_black_background)

        CrashReporter.log("PremiumActivity OnCreate")

        intent.takeIf { it.hasExtra("enum_id") }?.let {
            val reasonId = it.getStringExtra("enum_id") ?: ""
            entryPoint = PremiumEntryPoint.findByName(reasonId)

        }
        purchaseManager = PremiumBilling(this)
        purchaseManager?.addListener(purchaseListener)
        // Purchases are only allowed once the billing client connected successfully
        CoroutineScope(Dispatchers.Main).launch {
            if (purchaseManager?.connectClient() == 0) {
                canPurchase = true
            }
        }

        // This must run in onCreate, because it also fills eventParams, which onResume reads.
        val params = buildReactParams()

        findViewById<FrameLayout>(R.id.react_native_base_view).addView(createReactRootView())
        createReactRootView()?.startReactApplication(
            reactInstance, "BuyScreen", params
        )
    }

    override fun onDestroy() {
        purchaseManager?.endConnectionIfReady()
        // Each listener gets the result once and is then cleared, so a later BuyScreen cannot
        // resolve an old promise or callback.
        ReactCommunicator.buyScreenPromise?.resolve(purchased)
        ReactCommunicator.buyScreenPromise = null
        onResultCallback?.invoke(purchased)
        onResultCallback = null
        super.onDestroy()
    }

    override fun onPause() {
        // This tells the React side that BuyScreen is leaving view; onResume sends the matching
        // componentWillAppear.
        reactModule?.sendEvent(
            reactNativeHost.reactInstanceManager?.currentReactContext,
            "componentWillDisappear",
            "BuyScreen"
        )
        super.onPause()
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "BuyScreen")
        val reasonId = intent.getStringExtra("reason_id") ?: ""
        val subscriptionReason = SubscriptionReason.findById(reasonId)
            ?: SubscriptionReason.Unknown
        // For example, with reason id "a" and event params holding reason "b", the tracked reason
        // is "b", because Kotlin's map plus keeps the right-hand value.
        val baseProps = eventParams?.toMap() ?: emptyMap()
        // Values from the event params take precedence over the reason
        SegmentAnalyticsScreen.SubscriptionPromotion.trackScreen(
            (mapOf(
                Pair("reason", subscriptionReason.id)
            ) + baseProps).toMutableMap()
        )
        reactModule?.sendEvent(
            reactNativeHost.reactInstanceManager?.currentReactContext,
            "componentWillAppear",
            "BuyScreen"
        )
        super.onResume()
    }
}
