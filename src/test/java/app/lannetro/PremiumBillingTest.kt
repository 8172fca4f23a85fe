/*
 * Tests the premium purchase path against a test billing store and Firebase. The start caches
 * product prices, and the settings entry opens the paywall with them. A cancelled purchase grants
 * nothing, while a stored purchase is restored, acknowledged and validated. Each test signs in a
 * fresh user first. BillingClient.registerProduct and registerPurchase set up what the store
 * returns. until does the waiting by idling the main looper until a condition holds or time runs
 * out.
 */
package app.lannetro

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.ReactRootView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.settings.SettingsActivity
import horse.schvung.equilab.tabs.TabActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The opt-in is needed for Deferred.getCompleted in restore.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PremiumBillingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val product = "equilab_premium_subsription_v2023.update"

    @Before
    fun signIn() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // The UUID in the e-mail gives each test a new account. Signing out first drops any user
        // left from an earlier test.
        auth.createUserWithEmailAndPassword("premium-${UUID.randomUUID()}@test.se", "secret12").done()
        UserData.documentRef(auth.uid!!).set(mapOf("id" to auth.uid, "firstName" to "Ann")).done()
    }

    /**
     * Returns without failing when time runs out, so the caller's next assertion is what fails.
     */
    private fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun restore(billing: PremiumBilling): Boolean {
        // Runs the billing calls on the IO dispatcher, off the test thread, so until can keep
        // idling the main looper while they are in flight.
        val result = CoroutineScope(Dispatchers.IO).async { billing.connectClient(); billing.restorePurchases() }
        until { result.isCompleted }
        // getCompleted throws if the deferred is still running, so a restore that timed out fails
        // here.
        return result.getCompleted()
    }

    /**
     * Searches depth first for a TextView whose text equals title. It then clicks the nearest
     * view, from that TextView upward, that has a click listener. It returns false when no text
     * matches.
     */
    private fun click(view: View, title: String): Boolean = when {
        view is TextView && view.text.toString() == title -> generateSequence(view as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        view is ViewGroup -> (0 until view.childCount).any { click(view.getChildAt(it), title) }
        else -> false
    }

    /**
     * Builds a one-phase monthly offer whose price text is the whole units of micros. For example,
     * 79,000,000 micros gives "SEK 79".
     */
    private fun plan(id: String, micros: Long) = ProductDetails.SubscriptionOfferDetails(id, null, "token-$id",
        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("SEK ${micros / 1_000_000}", micros, "SEK", "P1M"))))

    /** The start caches the store's prices, the paywall shows them, and a purchase the user cancels leaves him without premium. */
    @Test
    fun paywallShowsPricesAndCancelledPurchaseGrantsNothing() {
        BillingClient.registerProduct(ProductDetails(product, BillingClient.ProductType.SUBS,
            listOf(plan("monthly-premium", 79_000_000), plan("annual-premium", 599_000_000))))
        // Clearing the Premium preferences means the annual-premium key found later proves that
        // this start cached the prices.
        app.getSharedPreferences("Premium", Context.MODE_PRIVATE).edit().clear().commit()
        // Empties the started-activity queue so the next intent read comes from this start.
        while (shadowOf(app).nextStartedActivity != null) Unit
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        var tabsIntent: Intent? = null
        // Keeps the first started intent once one is seen, and waits until the prices also appear
        // in preferences.
        until { tabsIntent = tabsIntent ?: shadowOf(app).nextStartedActivity; tabsIntent != null && app.getSharedPreferences("Premium", Context.MODE_PRIVATE).contains("annual-premium") }
        assertEquals(TabActivity::class.java.name, tabsIntent!!.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The title comes from the settings item itself, so the click follows its current label.
        click(settings.window.decorView, SettingsActivity.SettingsItem.Premium.getTitle(settings))
        val paywallIntent = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(PremiumActivity::class.java.name, paywallIntent.component!!.className)
        val paywall = Robolectric.buildActivity(PremiumActivity::class.java, paywallIntent).setup().get()
        // The React root view's initial properties carry the prices handed to the paywall's
        // JavaScript.
        val props = (paywall.findViewById<ViewGroup>(R.id.react_native_base_view).getChildAt(0) as ReactRootView).appProperties!!
        val prices = props.get("prices").toString()
        // Both amounts and the annual offer id must appear in the text form.
        assertTrue(prices, prices.contains("599") && prices.contains("79") && prices.contains("annual-premium"))

        var cancelled = false
        // Waits for canPurchase before using purchaseManager, which the !! requires to be set.
        until { paywall.canPurchase }
        paywall.purchaseManager!!.addListener(object : PremiumBilling.PurchaseListener {
            override fun onCancelled() { cancelled = true }
            override fun onRefreshed() {}
            override fun onFailed() {}
        })
        (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!.purchasePremiumClicked("annual-premium")
        until { cancelled }
        assertTrue(cancelled)
        // After the cancel, the paywall stays open, records no purchase, and the app has no
        // premium.
        assertFalse(paywall.isFinishing || paywall.purchased || AppUtils.hasPremium())
        val billing = PremiumBilling(app)
        // A new billing client must find nothing to restore.
        assertFalse(restore(billing))
        assertFalse(AppUtils.hasPremium())
    }

    /** A purchase the test puts into the store is validated, acknowledged and stored as premium. */
    @Test
    fun storedPurchaseIsRestoredAsPremium() {
        val token = "purchase-${UUID.randomUUID()}"
        // The random token ties the validation document checked below to this run.
        val purchase = Purchase(listOf(product), token, Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), "GPA.1", true)
        BillingClient.registerPurchase(purchase)
        val billing = PremiumBilling(app)
        try {
            restore(billing)
            // Acknowledgement can come after restore returns, so the test waits for it.
            until { purchase.isAcknowledged }
            assertTrue(purchase.isAcknowledged && AppUtils.hasPremium())
            val uid = FirebaseAuth.getInstance().uid!!
            // The validation record is stored under the user's id in androidValidations.
            val validation = FirebaseFirestore.getInstance().collection("androidValidations").document(uid).get().done()
            assertEquals(token, validation.getString("originalPurchaseToken"))
        } finally {
            // The cleanup runs even on failure. It consumes pending tokens and resets the cached
            // premium state, so later tests start without premium.
            billing.consumePendingTokens()
            PremiumCache.instance.storePremiumState(horse.schvung.equilab.models.PremiumState(hasPremium = false))
        }
    }

    private fun <T> Task<T>.done(): T {
        // Idles the main looper until the task completes. There is no time limit.
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
