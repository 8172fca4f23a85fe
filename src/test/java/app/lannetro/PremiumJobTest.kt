/*
 * Drives the premium flows end to end under Robolectric. Each test signs in a fresh user, starts
 * real screens or calls the React native modules, and then checks what follows: the intents the
 * app starts, the props it hands to React screens, analytics counts and billing state. Work runs
 * both on the main looper and on real threads, so until() and next() poll while idling the looper.
 * drain() empties the queue of started activities beforehand, so that later checks only see new
 * starts. Tests that change feature flags, the premium cache or preferences reset them in finally
 * blocks, so later tests start from the defaults.
 */
package app.lannetro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.ReactApplication
import horse.schvung.equilab.reactActivities.rootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.reactActivities.GoalsActivity
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.reactActivities.PremiumRewardDetails
import horse.schvung.equilab.reactActivities.PremiumRewardList
import horse.schvung.equilab.reactActivities.ResubscriptionOfferActivity
import horse.schvung.equilab.settings.PremiumSettingsActivity
import horse.schvung.equilab.settings.SettingsActivity
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.util.Date
import java.util.UUID

/** Beyond PremiumBillingTest: where the paywall, the offer, the plan screen and the rewards open, and a paying user. */
@RunWith(RobolectricTestRunner::class)
class PremiumJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Subscription product id that the fake billing client is given in the offer test and that the
     * pending purchase is made for.
     */
    private val product = "equilab_premium_subsription_v2023.update"

    /**
     * Polls cond for up to 10 seconds, idling the main looper and sleeping 20 ms between tries. On
     * timeout it returns silently, so callers assert the condition again afterwards to get a
     * failure.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Pulls started intents until the queue is empty and discards them, so the next lookup only
     * sees screens started after this call.
     */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }

    /** Waits for the app to start a screen of [type] and returns its intent. */
    private fun next(type: Class<out Activity>): Intent {
        var found: Intent? = null
        // Each poll pulls queued intents until one matches. Intents of other screens pulled before
        // the match are lost, while those after it stay queued. If nothing matches within 10
        // seconds, found stays null and the !! below throws.
        until { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component!!.className == type.name }; found != null }
        return found!!
    }

    /**
     * Throws if React has no current context yet or the module is not registered, so call it only
     * after a React screen has been set up.
     */
    private fun <T> module(type: Class<T>) = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!.getNativeModule(type)!!

    /**
     * The initial properties that the activity passed to its React root view, found in the
     * window's view tree.
     */
    private fun props(activity: Activity) = rootView(activity.window.decorView)!!.appProperties!!

    /**
     * Runs the tab screen through its full setup lifecycle, opened on tab when one is given, which
     * is what triggers the start-up checks the tests wait for.
     */
    private fun tabs(tab: TabFragment? = null) = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, tab)).setup().get()

    /**
     * Counts analytics entries whose name equals name. Tests compare this against a count taken
     * earlier, because events from earlier steps stay in the list.
     */
    private fun events(name: String) = FirebaseAnalytics.getInstance(app).loggedEvents.count { it.first == name }

    /**
     * Builds one store offer with a pricing phase per micros value, and the displayed price is the
     * whole units. For example, 299_000_000 becomes "SEK 299". The token joins id and offer, so a
     * base plan gets "token-annual-premium-null".
     */
    private fun plan(id: String, offer: String?, vararg micros: Long) = ProductDetails.SubscriptionOfferDetails(id, offer, "token-$id-$offer",
        ProductDetails.PricingPhases(micros.map { ProductDetails.PricingPhase("SEK ${it / 1_000_000}", it, "SEK", "P1Y") }))

    /** The React screens on a tab, links and a push open the paywall with their reason or parameters, and closing it settles React's promise. */
    @Test
    fun reactScreensLinksAndPushOpenThePaywall() {
        signInNewUser()
        tabs(TabFragment.PROFILE)
        drain()
        val results = mutableListOf<Any?>()
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args -> results.add(m.name to args?.firstOrNull()); null } as Promise
        val params = Arguments.createMap().apply { putBoolean("dismissWithCross", true) }
        // Because the tabs were opened on the profile tab, the paywall is expected to carry
        // OpenedFromUserProfile as its source.
        module(ReactCommunicator.ReactCommunicatorModule::class.java).navigateToBuyScreenWithParams(params, "Export CSV", promise)
        val buy = next(PremiumActivity::class.java)
        assertEquals("Export CSV", buy.getStringExtra("reason_id"))
        assertEquals("OpenedFromUserProfile", buy.getStringExtra("enum_id"))
        val paywall = Robolectric.buildActivity(PremiumActivity::class.java, buy).setup()
        assertTrue(props(paywall.get()).getBoolean("dismissWithCross"))
        // Destroying the paywall without a purchase must settle React's promise exactly once,
        // resolving it with false.
        paywall.destroy()
        assertEquals(listOf("resolve" to false), results)

        // launchMain returns every start in order. single() also fails if the paywall was started
        // more than once.
        val link = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("horse.schvung.equilab://x?in-app-campaign"), app, MainActivity::class.java))
        assertEquals("Marketing Link", link.single { it.component!!.className == PremiumActivity::class.java.name }.getStringExtra("reason_id"))
        val named = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("horse.schvung.equilab://x?navigationId=premium&offer=spring"), app, MainActivity::class.java))
        assertEquals("spring", named.single { it.component!!.className == PremiumActivity::class.java.name }.getBundleExtra("params")!!.getString("offer"))

        // A push tap first opens the tabs and then the paywall, with the push extras passed on in
        // its params bundle.
        val push = launchMain(Intent(app, MainActivity::class.java).putExtra("type", "customFirebase").putExtra("notificationNavigation", "premium"))
        assertTrue(push.any { it.component!!.className == TabActivity::class.java.name })
        val pushed = push.single { it.component!!.className == PremiumActivity::class.java.name }
        assertEquals("premium", pushed.getBundleExtra("params")!!.getString("notificationNavigation"))
    }

    /** A lapsed subscriber's tabs open the resubscription offer once, with the store's offer price; without an offer in the store, the paywall. */
    @Test
    fun lapsedSubscriberIsOfferedToResubscribeOnce() {
        signInNewUser()
        val prices = app.getSharedPreferences("Premium", Context.MODE_PRIVATE)
        // The resubscription offer is only expected while this flag is on. The finally block turns
        // it off again.
        FeatureFlag.RESUBCRIPTION_OFFER.setShow(true)
        try {
            // The store offers two base plans and one discounted annual offer whose first phase
            // costs 299 and then 599.
            BillingClient.registerProduct(ProductDetails(product, BillingClient.ProductType.SUBS, listOf(plan("monthly-premium", null, 79_000_000),
                plan("annual-premium", null, 599_000_000), plan("annual-premium", "resubscription-offer-annual", 299_000_000, 599_000_000))))
            // Clears the stored prices so the tabs must fetch them from the store again, which the
            // productsReceived count below checks.
            prices.edit().clear().commit()
            // An expiration one day (86_400_000 ms) in the past makes the user a lapsed subscriber
            // rather than one who never paid.
            PremiumCache.getInstance().storePremiumState(PremiumState(expirationDate = Date(System.currentTimeMillis() - 86_400_000)))
            AppPrefs.hasSeenResubscriptionOffer = false
            drain()
            val react = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
            // Baseline count of price events sent to React, so the check below only counts what
            // opening the tabs caused.
            val priceEvents = react.emittedEvents.count { it.first == "productsReceived" }
            tabs()
            val offer = next(ResubscriptionOfferActivity::class.java)
            assertTrue(react.emittedEvents.count { it.first == "productsReceived" } > priceEvents)
            assertEquals("Expired Premium Popup", offer.getStringExtra("reason_id"))
            val screen = Robolectric.buildActivity(ResubscriptionOfferActivity::class.java, offer).setup().get()
            val shown = props(screen).get("prices").toString()
            // The props text is used as the failure message, so a mismatch shows what prices React
            // received.
            assertTrue(shown, shown.contains("resubscription-offer-annual") && shown.contains("discount"))

            // The offer's buy button runs the store's purchase flow, which the user cancels: the offer stays open.
            val cancels = events("premium_purchase_cancel")
            // Runs the main-looper work still queued from the screen's setup before the purchase
            // is started.
            shadowOf(Looper.getMainLooper()).idle()
            module(ReactCommunicator.ReactCommunicatorModule::class.java).purchasePremiumClicked("annual-premium")
            // The fake store cancels the purchase flow. The analytics cancel event is the only
            // signal to wait for.
            until { events("premium_purchase_cancel") > cancels }
            assertTrue(events("premium_purchase_cancel") > cancels)
            // A cancelled purchase must neither close the offer screen nor grant premium.
            assertFalse(screen.isFinishing || AppUtils.hasPremium())

            drain()
            tabs()
            // With the offer already seen and the flag not reset, opening the tabs again must not
            // show it a second time. startedActivities waits for the starts to settle before the
            // check.
            assertFalse(startedActivities(app).any { it.component!!.className == ResubscriptionOfferActivity::class.java.name })

            // The same product without the resubscription offer. With fresh prices and the seen
            // flag reset, the lapsed user gets the regular paywall with the same reason.
            BillingClient.registerProduct(ProductDetails(product, BillingClient.ProductType.SUBS, listOf(plan("monthly-premium", null, 79_000_000),
                plan("annual-premium", null, 599_000_000))))
            prices.edit().clear().commit()
            AppPrefs.hasSeenResubscriptionOffer = false
            tabs()
            assertEquals("Expired Premium Popup", next(PremiumActivity::class.java).getStringExtra("reason_id"))
        } finally {
            FeatureFlag.RESUBCRIPTION_OFFER.setShow(false)
            PremiumCache.getInstance().storePremiumState(PremiumState())
            prices.edit().clear().commit()
        }
    }

    /** A purchase in the store is restored when the tabs open; Settings then opens the plan screen on the bought plan instead of the paywall. */
    @Test
    fun payingUserIsRestoredAtStartAndSeesThePlanScreen() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().uid!!
        // Without stored premium data, the plan screen finishes as soon as it is created. This is
        // checked first so the later open proves that the restore took place.
        app.getSharedPreferences("localData", Context.MODE_PRIVATE).edit().remove("premiumData").commit()
        assertTrue(Robolectric.buildActivity(PremiumSettingsActivity::class.java).create().get().isFinishing)
        // Stored first so that only the store purchase below can turn premium on.
        PremiumCache.getInstance().storePremiumState(PremiumState()) // the server's answer: no premium

        // A completed purchase of the monthly subscription that the store reports but that has not
        // been acknowledged yet.
        val purchase = Purchase(listOf("equilab_subscription_monthly_v1"), "purchase-${UUID.randomUUID()}", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), "GPA.2", true)
        BillingClient.registerPurchase(purchase)
        try {
            tabs()
            var stored: Boolean? = null
            // The user document is read afresh on each poll. stored only changes once a read has
            // completed, so an unfinished read leaves the previous value.
            until {
                UserData.documentRef(uid).get().let { if (it.isComplete) stored = it.result.getBoolean("hasPremium") }
                purchase.isAcknowledged && AppUtils.hasPremium() && stored == true
            }
            // Restoring must acknowledge the purchase, turn premium on locally and write
            // hasPremium to the user's document.
            assertTrue(purchase.isAcknowledged && AppUtils.hasPremium() && stored == true)

            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            drain()
            // Finds the settings row by its displayed title and clicks it, since rows are built at
            // runtime and have no ids of their own.
            val list = settings.binding.settingListLinear
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.settingsTitle).text == SettingsActivity.SettingsItem.Premium.getTitle(settings) }.performClick()
            val planIntent = shadowOf(app).nextStartedActivity
            assertEquals(PremiumSettingsActivity::class.java.name, planIntent.component!!.className)
            val plans = Robolectric.buildActivity(PremiumSettingsActivity::class.java, planIntent).setup().get()
            // The first radio button stands for the bought monthly plan and must be preselected.
            assertTrue(plans.findViewById<RadioButton>(R.id.radio_button_one).isChecked)
            // The store button must open the store's subscription management page.
            plans.findViewById<View>(R.id.google_play).performClick()
            assertEquals("http://play.google.com/store/account/subscriptions", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            // Clears the purchase tokens the fake store still holds, so later tests do not restore
            // this purchase.
            PremiumBilling(app).consumePendingTokens()
            PremiumCache.getInstance().storePremiumState(PremiumState())
        }
    }

    /** A pending purchase grants nothing, and the daily recovery of older purchases finds no valid token on the server, so nothing is validated. */
    @Test
    fun pendingPurchaseAndRecoveryGrantNothing() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().uid!!
        PremiumCache.getInstance().storePremiumState(PremiumState())
        // Recovery of older purchases only runs while this flag is on. The finally block turns it
        // off again.
        FeatureFlag.PREMIUM_RECOVERY.setShow(true)
        val start = Date()
        // A last validation two days ago makes the daily recovery due when the tabs open.
        AppPrefs.lastTokenValidationDate = Date(start.time - 2 * 86_400_000)
        // A pending purchase made an hour (3_600_000 ms) ago, which must never be acknowledged or
        // grant premium.
        val purchase = Purchase(listOf(product), "pending-${UUID.randomUUID()}", Purchase.PurchaseState.PENDING, start.time - 3_600_000, null, true)
        BillingClient.registerPurchase(purchase)
        try {
            tabs()
            // The recovery is taken to have run once it moves the validation date to the test's
            // start or later.
            until { !AppPrefs.lastTokenValidationDate!!.before(start) }
            assertFalse(AppPrefs.lastTokenValidationDate!!.before(start))
            // Waits a further 500 ms so that any late acknowledgement or grant would be seen by
            // the checks below.
            val settle = System.currentTimeMillis() + 500
            until { System.currentTimeMillis() > settle }
            assertFalse(purchase.isAcknowledged || AppUtils.hasPremium())
            // No validation record may be written for the user when no valid token is found.
            assertFalse(FirebaseFirestore.getInstance().collection("androidValidations").document(uid).get().result.exists())
        } finally {
            FeatureFlag.PREMIUM_RECOVERY.setShow(false)
            PremiumBilling(app).consumePendingTokens()
        }
    }

    /** React's reward buttons open the reward list, with its source, and a reward's details, with its id. */
    @Test
    fun rewardsOpenFromReact() {
        signInNewUser()
        // Sets up a React screen and discards its starts before the native navigation module is
        // used.
        Robolectric.buildActivity(GoalsActivity::class.java).setup()
        drain()
        val navigation = module(NativeNavigationModule::class.java)
        // The source string passes through unchanged as the reward list's source extra.
        navigation.openPremiumRewards("profile")
        val listIntent = shadowOf(app).nextStartedActivity
        assertEquals("profile", listIntent.getStringExtra("source"))
        val list = Robolectric.buildActivity(PremiumRewardList::class.java, listIntent).setup().get()
        assertEquals(app.getString(R.string.rewards_title), list.findViewById<Toolbar>(R.id.react_base_toolbar).title)

        // The details screen passes the reward id to its React view as the rewardId prop.
        navigation.openPremiumRewardDetails("reward-1", "Brand")
        val details = Robolectric.buildActivity(PremiumRewardDetails::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("reward-1", props(details).getString("rewardId"))
    }

    /** The promo dialog stores "agria" for that code and a fixed value for any other, and shows the stored one as its hint. */
    @Test
    fun promoCodes() {
        signInNewUser()
        // Seeds the cached user data before Settings opens.
        DataCache.getInstance().saveUserData(UserData(id = FirebaseAuth.getInstance().uid!!))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opens the promo dialog from its settings row, reads the hint before typing and submits
        // code. It returns the hint, which shows the value stored by the previous entry.
        fun enter(code: String): CharSequence {
            val list = settings.binding.settingListLinear
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.settingsTitle).text == app.getString(R.string.settings_promo_code) }.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val text = dialog.findViewById<EditText>(R.id.text)!!
            val hint = text.hint
            text.setText(code)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Lets the positive button's handler and anything it posts run before the stored code
            // is read.
            shadowOf(Looper.getMainLooper()).idle()
            return hint
        }
        // The mixed-case code is stored in lower case.
        enter("Agria")
        assertEquals("agria", AppPrefs.promoCode)
        // The second dialog's hint shows the code stored by the first entry, while any other code
        // stores the fixed value.
        assertEquals("agria", enter("gift-2026").toString())
        assertEquals("promocode", AppPrefs.promoCode)
    }
}
