/*
 * Hosts the five bottom-navigation tabs in one activity, keeping one fragment per tab alive and
 * switching between them by toggling the visibility of their containers instead of replacing them.
 * Launch intents carry a tab tag, a social sub-tab index and optional training-start data.
 * onCreate builds every fragment and restores the chosen tab, while onNewIntent switches tabs or
 * starts a training on the running instance. Premium state from PremiumCache is checked at
 * creation and on every resume, and it may open subscription screens or dialogs; a Firestore
 * listener refreshes that cache. Tab changes go through showFragment, which also drives screen
 * tracking, and listener registrations and the coroutine job are released in onDestroy.
 */
package horse.schvung.equilab.tabs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import app.notify.NotificationEvent
import app.notify.ReactPermissionActivity
import common.SessionRefresher
import app.notify.UnseenCountProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import time.Clock as ConsentTime
import app.social.UserProfileFragment as OwnProfileFragment
import app.social.SocialFeedFragment
import app.social.SocialFeedFragment.SocialTab
import horse.schvung.equilab.R
import horse.schvung.equilab.TrainingStarter
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.models.enums.TabFragment.CALENDAR
import horse.schvung.equilab.models.enums.TabFragment.PROFILE
import horse.schvung.equilab.models.enums.TabFragment.SOCIAL
import horse.schvung.equilab.models.enums.TabFragment.START
import horse.schvung.equilab.models.enums.TabFragment.TRENDS
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.PremiumOnboardingPopup
import horse.schvung.equilab.social.UserProfileFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import trends2.TrendsFragment
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.DeepLinkHandler
import app.lannetro.LaunchHelper
import app.lannetro.MockSettings
import app.lannetro.PremiumBilling
import app.lannetro.PremiumNavigator

class TabActivity : ReactPermissionActivity() {
    /**
     * One slot per tab, starting as null and filled once by setupNavigation. mutableMapOf keeps
     * insertion order, so fragments are added and searched in this order.
     */
    private val tabFragments = mutableMapOf<TabFragment, Fragment?>(
        SOCIAL to null,
        TRENDS to null,
        START to null,
        CALENDAR to null,
        PROFILE to null
    )

    /**
     * Holds the training data set in onNewIntent, and starts the training both there and after a
     * successful result for request 435.
     */
    private val tabHelper = TrainingStarter(this)
    /**
     * Cancelled in onDestroy. Only fetchUserData launches in this scope; the other background
     * launches here use their own scopes, which this cancel does not cover.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US)

    /**
     * Cleared in onCreate when the resubscription offer is opened, so fetchUserData does not stack
     * the onboarding popup on top of it.
     */
    private var canShowPopup = true

    /**
     * Both registrations are removed and nulled in onDestroy, so their callbacks stop once the
     * activity is gone.
     */
    private var subscriptionRegistration: ListenerRegistration? = null
    private var unseenRegistration: ListenerRegistration? = null

    companion object {
        fun newIntent(context: Context) = Intent(context, TabActivity::class.java)
        /**
         * Both overloads delegate to createTabIntent. A null fragment there falls back to SOCIAL.
         */
        fun newIntent(context: Context, fragment: TabFragment?, socialStartTab: SocialTab) = createTabIntent(context, fragment, socialStartTab)
        fun createDefaultIntent(context: Context, fragment: TabFragment?) = createTabIntent(context, fragment)

        /**
         * Carries no tab tag, so onNewIntent leaves the current tab as it is. Its missing social
         * index reads as 0, so the social fragment is still set to the first SocialTab value.
         */
        fun createTrainingIntent(
            context: Context,
            horseId: String?,
            trainingTypeIds: ArrayList<String>,
            plannedTrainingId: String?,
            note: String?,
            calendarRecurringId: String?,
            trainingImages: ArrayList<String>?,
            trailId: String?,
            useDownloadedTrail: Boolean?
        ) = newIntent(context).apply {
            // onNewIntent runs the training branch only when this flag is true.
            putExtra("isPreparingForStartTraining", true)
            putExtra("trainingTypeIds", trainingTypeIds)
            putExtra("plannedTrainingId", plannedTrainingId)
            putExtra("horseId", horseId)
            putExtra("note", note)
            putExtra("calendarRecurringId", calendarRecurringId)
            putExtra("trainingImages", trainingImages)
            putExtra("trailId", trailId)
            // onNewIntent reads this extra back through hasExtra, so an absent value becomes null
            // rather than false.
            putExtra("useDownloadedTrail", useDownloadedTrail)
        }

        /**
         * The social tab is stored as an ordinal. onNewIntent decodes it by indexing
         * SocialTab.values(), while setupNavigation treats 0 as FEED and any other value as
         * CHALLENGES.
         */
        fun createTabIntent(context: Context, fragment: TabFragment? = null, socialStartTab: SocialTab = SocialTab.FEED) =
            Intent(context, TabActivity::class.java).apply {
                putExtra("intent_chosen_tab", (fragment ?: SOCIAL).tag)
                putExtra("intent_chosen_social_tab", socialStartTab.ordinal)
            }
    }

    /**
     * Uses first with a predicate, so it throws NoSuchElementException when no tab's barItemViewId
     * equals the bar's selected id.
     */
    val currentFragment get() = tabFragments.keys.first { it.barItemViewId == selectedItemId }.let { tabFragments[it] }
    /**
     * Looks the view up on every read, so it only works after setContentView in onCreate.
     */
    val selectedItemId get() = findViewById<BottomNavigationView>(R.id.navigation).selectedItemId
    val selectedItemId2 get() = selectedItemId

    val fragments get() = tabFragments

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_new)

        AnalyticsEvent.firstLoad.log()
        checkTimeSettings()

        // The saved tag wins over the launching intent's one, so the tab the user picked is
        // restored after a rotation.
        val rawTabFragment = savedInstanceState?.get("intent_chosen_tab") ?: intent.getStringExtra("intent_chosen_tab")

        // A missing or unknown tag falls back to SOCIAL. For example, a null saved value with no
        // intent extra opens the social tab.
        val tab = TabFragment.values().firstOrNull { it.tag == rawTabFragment } ?: SOCIAL
        setupNavigation(tab)

        // Premium users get the cancellation and expiry checks. Everyone else gets the
        // subscription listener and the one-time resubscription offer.
        if (AppUtils.hasPremium())
            checkPremiumStatus()
        else {
            // Returning here leaves onCreate entirely, so without a user id the chat bubble and
            // fetchUserData are skipped too.
            val uid = AppUtils.currentUserId ?: return

            // Both snapshot and error are ignored. Every event launches a background cache
            // refresh, including the first one delivered after registering.
            subscriptionRegistration = FirebaseFirestore.getInstance().collection("androidSubscriptions").document(uid)
                .addSnapshotListener { _, _ ->
                    CoroutineScope(Dispatchers.Default).launch { PremiumCache.getInstance().updateCache() }
                }

            // Reads the cached state as it is right now and does not wait for the refresh the
            // listener launches.
            val premState = PremiumCache.getInstance().currentPremiumState

            // AppPrefs.hasSeenResubscriptionOffer makes the offer one-time. It is set before the
            // screen opens, so it counts as seen even if the user leaves at once.
            if (premState?.isEligibleForResubscriptionOffer == true && !AppPrefs.hasSeenResubscriptionOffer) {
                canShowPopup = false
                AppPrefs.hasSeenResubscriptionOffer = true
                PremiumNavigator.launch(this, SubscriptionReason.ExpiredPremiumPopup)
            }

        }

        // Tapping the bubble opens START, and showFragment hides the bubble and records it as
        // seen.
        if (MockSettings.shouldShowChatBubble) {
            findViewById<RelativeLayout>(R.id.chat_bubble).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    selectTab(START)
                }
            }
        }

        // Must run after the premium block, because canShowPopup may have been cleared there.
        fetchUserData()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptionRegistration?.remove()
        subscriptionRegistration = null
        unseenRegistration?.remove()
        unseenRegistration = null
        job.cancel()
    }

    /**
     * The parameter shadows the activity's intent property inside this method. Other methods that
     * read intent, such as setupNavigation and trackScreenView, do not see these extras here.
     */
    public override fun onNewIntent(intent: Intent) {
        // A null or unknown tag matches no tab, so nothing changes. On a match, setting
        // selectedItemId also passes through the listener set in setupNavigation.
        intent.getStringExtra("intent_chosen_tab").let { tag ->
            tabFragments.keys.find { fragment -> fragment.tag == tag }?.let {
                showFragment(it)
                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = it.barItemViewId
            }
        }

        val chosenSocialTabIndex = intent.getIntExtra("intent_chosen_social_tab", 0)
        // A missing extra gives index 0. An index past the end of SocialTab.values() throws here.
        val socialTab = SocialTab.values()[chosenSocialTabIndex]
        val socialFragment = tabFragments[SOCIAL] as? SocialFeedFragment
        socialFragment?.selectTab(socialTab)

        if (intent.getBooleanExtra("isPreparingForStartTraining", false)) {
            val trainingTypeIds = intent.getStringArrayListExtra("trainingTypeIds") ?: arrayListOf()
            val plannedTrainingId = intent.getStringExtra("plannedTrainingId")
            val horseId = intent.getStringExtra("horseId")
            val note = intent.getStringExtra("note")
            val trainingImages = intent.getStringArrayListExtra("trainingImages")
            val calendarRecurringId = intent.getStringExtra("calendarRecurringId")
            val trailId = intent.getStringExtra("trailId")
            // hasExtra keeps three states: absent gives null, and otherwise the stored Boolean is
            // used.
            val useDownloadedTrail = if (intent.hasExtra("useDownloadedTrail")) { intent.getBooleanExtra("useDownloadedTrail", false) } else { null }
            // Only ids that TrainingType.getWithKey recognizes are kept. For example, ["a", "b"]
            // with only "a" known gives {a=true}.
            val typesMap = HashMap<String, Boolean>()
            trainingTypeIds.forEach {
                if (TrainingType.getWithKey(it) != null) {
                    typesMap[it] = true
                }
            }
            tabHelper.setTrainingData(
                    typesMap,
                    plannedTrainingId,
                    horseId,
                    note,
                    calendarRecurringId,
                    trainingImages,
                    trailId,
                    useDownloadedTrail
            )
            // Must follow setTrainingData, which gives it the data to start with.
            tabHelper.startTrainingActivity(this)
        }

        super.onNewIntent(intent)
    }

    /**
     * true gives a white bar with dark status icons, and false gives colorPrimaryDark with light
     * icons.
     */
    fun setLightStatusBar(isLight: Boolean) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        if (isLight) {
            insetsController.isAppearanceLightStatusBars = true
            window.statusBarColor = Color.WHITE
        } else {
            insetsController.isAppearanceLightStatusBars = false
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }
    }
    /**
     * Both aliases pass their argument straight through, so setToolbarVisible(true) also means a
     * white bar.
     */
    fun setStatusBarStyle(inverse: Boolean) = setLightStatusBar(inverse)
    fun setToolbarVisible(visible: Boolean) = setLightStatusBar(visible)

    /**
     * Runs on a background dispatcher. It refreshes the cache first, then acts on at most one case
     * in this priority: resubscription offer, lost premium, unseen cancellation.
     */
    private fun checkPremiumStatus() {
        CoroutineScope(Dispatchers.Default).launch {
            PremiumCache.getInstance().updateCache()
            PremiumCache.getInstance().currentPremiumState?.let { subState ->
                val cancellationDate = subState.cancellationDate
                // When no dialog date is stored, the value is 0. Then any cancellation date after
                // the epoch counts as unseen.
                val lastDialogDate = AppPrefs.cancellationDialogDate?.time ?: 0L
                // Example: cancelled at 5000 ms with the last dialog at 3000 ms gives true.
                // Storing the current date after showing makes the same cancellation false on
                // later checks.
                val hasUnseenCancellation = cancellationDate != null && cancellationDate.time > lastDialogDate

                when {
                    PremiumCache.getInstance().currentPremiumState?.isEligibleForResubscriptionOffer == true && !AppPrefs.hasSeenResubscriptionOffer -> {
                        // premiumLost is cleared here too, so the expired dialog does not follow
                        // on the next check.
                        PremiumCache.getInstance().premiumLost = false
                        AppPrefs.hasSeenResubscriptionOffer = true
                        PremiumNavigator.launch(this@TabActivity, SubscriptionReason.ExpiryAlert)
                    }
                    PremiumCache.getInstance().premiumLost -> {
                        PremiumCache.getInstance().premiumLost = false
                        // Dialogs must be built on the UI thread, while this coroutine runs on
                        // Default.
                        runOnUiThread { showExpiredDialog(this@TabActivity) }
                    }
                    hasUnseenCancellation -> {
                        AppPrefs.cancellationDialogDate = Date()
                        runOnUiThread { showCancelledDialog(this@TabActivity) }
                    }
                }
            }
        }
    }

    /**
     * Only the texts differ from showCancelledDialog. Here the negative button reads cancel, there
     * it reads ok, and both positive buttons open the subscription screen with ExpiryAlert.
     */
    private fun showExpiredDialog(act: TabActivity) {
        val title = act.getString(R.string.premium_grace_period_ended)
        val message = act.getString(R.string.premium_expired_text)
        val posBtn = act.getString(R.string.premium_resubscribe)
        val negBtn = act.getString(R.string.general_cancel)

        act.showPremiumDialog(title, message, posBtn, negBtn) { PremiumNavigator.launch(act, SubscriptionReason.ExpiryAlert) }
    }

    private fun showCancelledDialog(act: TabActivity) {
        val title = act.getString(R.string.premium_subscription_cancelled)
        val message = act.getString(R.string.premium_dialog_message_status_cancel)
        val posBtn = act.getString(R.string.premium_resubscribe)
        val negBtn = act.getString(R.string.general_ok)

        act.showPremiumDialog(title, message, posBtn, negBtn) { PremiumNavigator.launch(act, SubscriptionReason.ExpiryAlert) }
    }

    private fun checkTimeSettings() {
        // Any value other than 1, including a missing setting (default 0), logs the manual-time
        // event. The next line does the same for the time zone.
        Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0).let { if (it != 1) AnalyticsEvent.manualTime.log() }

        Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE, 0).let { if (it != 1) AnalyticsEvent.manualTimeZone.log() }
    }

    // Adds badge views to the Profile and Social-Feed tab icons
    private fun addNotificationBadges(navigation: BottomNavigationView) {
        // The cast assumes the bar's first child is its menu view.
        val menuView = navigation.getChildAt(0) as BottomNavigationMenuView
        val lastItemNavigation = menuView.findViewById<View>(R.id.tab_profile) as BottomNavigationItemView
        val firstItemNavigation = menuView.findViewById<View>(R.id.tab_social_feed) as BottomNavigationItemView
        // The same layout is inflated twice, because one view can only have one parent.
        val profileIconView = LayoutInflater.from(this)
            .inflate(R.layout.ic_notification_profile_icon_with_badge, menuView, false)
        val feedIconView = LayoutInflater.from(this)
            .inflate(R.layout.ic_notification_profile_icon_with_badge, menuView, false)
        val feedIcon = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        feedIcon.gravity = Gravity.CENTER_HORIZONTAL
        // LayoutParams margins are in pixels, so this offset is not scaled for screen density. The
        // same params object is used for both badges.
        feedIcon.leftMargin = 54

        lastItemNavigation.addView(profileIconView, feedIcon)
        firstItemNavigation.addView(feedIconView, feedIcon)

        // A count above zero shows both badges and zero hides them. An error leaves them as they are.
        unseenRegistration = UnseenCountProvider().observe { count, e ->
            if (e != null) return@observe
            // A null count with no error changes nothing.
            if (count != null) {
                profileIconView.visibility = if (count > 0) View.VISIBLE else View.GONE
                feedIconView.visibility = if (count > 0) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Runs on every resume, creating a new PremiumBilling each time. A non-zero connect code is
     * only logged, and the steps after it still run.
     */
    private fun initBillingAndOnboarding() {
        CoroutineScope(Dispatchers.Default).launch {
            val premiumBilling = PremiumBilling(this@TabActivity)

            with (premiumBilling) {
                val responseCode = connectClient()
                if (responseCode != 0) CrashReporter.log("Could not settup billing responseCode: $responseCode")

                restorePurchases()
                // Starts the activity from the background coroutine. The false argument differs
                // from the true passed in fetchUserData.
                if (shouldShowOnboarding()) this@TabActivity.startActivity(PremiumOnboardingPopup.createIntent(this@TabActivity, false))
                // 1000 × 60 × 60 × 24 is 86,400,000 ms, one day before now.
                val yesterday = Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)
                // Needs the flag on, no premium, and a last validation before yesterday or none at
                // all. Example: validated 30 hours ago gives true, and 2 hours ago gives false.
                val userCouldBeWithoutPremium =
                    FeatureFlag.PREMIUM_RECOVERY.enabled() && !AppUtils.hasPremium() &&
                            (AppPrefs.lastTokenValidationDate?.before(yesterday) ?: true)
                if (userCouldBeWithoutPremium) {
                    // The date is stored before recovering, so the next attempt waits a day
                    // whatever the recovery does.
                    AppPrefs.lastTokenValidationDate = Date()
                    recoverRecentPurchases()
                }

                // Ends the connection that connectClient opened at the start of this block.
                endConnectionIfReady()
            }
        }
    }

    private fun showPremiumDialog(title: String, message: String, posBtnText: String, negBtnText: String, onPosPress: () -> Unit) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message).setTitle(title)

        builder.setNegativeButton(negBtnText) { dialog, _ ->
            dialog.dismiss()
        }

        builder.setPositiveButton(posBtnText) { _, _ ->
            onPosPress()
        }

        // With cancel disabled, back and outside taps do not close the dialog, so only the buttons
        // do.
        builder.setCancelable(false)
        val alertDialog = builder.create()

        // The button colors are applied in the show listener, once the dialog is displayed.
        alertDialog.setOnShowListener {
            val btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            btnPositive.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            val btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            btnNegative.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

        // Callers post this from a background coroutine, so the activity may already be finishing
        // by the time it runs.
        if (!isFinishing && !isDestroyed) alertDialog.show()
    }

    private fun setupNavigation(defaultTab: TabFragment) {
        val navigation = (findViewById<BottomNavigationView>(R.id.navigation))
        // A missing extra reads as 0, giving FEED, and any other index gives CHALLENGES.
        val socialStartTab =
            if (intent.getIntExtra("intent_chosen_social_tab", 0) == 0) {
                SocialTab.FEED
            } else {
                SocialTab.CHALLENGES
            }

        supportFragmentManager.beginTransaction().also { transaction ->
            tabFragments.forEach {
                // Only empty slots get a new fragment, added under the tab's tag. commitNow means
                // they exist before the default tab is selected below.
                if (it.value == null) {
                    it.key.getNewFragment(socialStartTab).also { newFragment ->
                        tabFragments[it.key] = newFragment
                        transaction.add(it.key.containerViewId, newFragment, it.key.tag)
                    }
                }
            }
        }.commitNow()

        // The listener returns false, so the bar does not mark the item itself. The checked state
        // comes from showFragment.
        navigation.setOnNavigationItemSelectedListener { item ->
            val selectedTab = tabFragments.keys.firstOrNull { it.barItemViewId == item.itemId }
            if (selectedTab != null) {
                // Read before showFragment, so it still holds the old selection and can tell a
                // re-tap from a switch.
                val previousItemId = navigation.selectedItemId
                showFragment(selectedTab, true)

                // Re-selecting the current tab notifies the React side
                if (previousItemId == selectedTab.barItemViewId) {
                    // A new module is built on every re-tap. reactContext is null when React has
                    // no current context.
                    val module = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))
                    val reactContext = App.instance.reactNativeHost.reactInstanceManager?.currentReactContext
                    val params = Arguments.createMap()
                    // Social sends scrollToTop only while its fragment shows FEED. Containers not
                    // listed here send nothing; Trends scrolls in showFragment instead.
                    when (selectedTab.containerViewId) {
                        R.id.friends -> {
                            val socialFragment = tabFragments[selectedTab] as? SocialFeedFragment
                            if (socialFragment?.selectedTab == SocialTab.FEED) {
                                params.putString("source", "SocialFeed")
                                module.sendEvent(reactContext, "scrollToTop", params)
                            }
                        }
                        R.id.profile -> {
                            params.putString("source", "UserProfile")
                            module.sendEvent(reactContext, "scrollToTop", params)
                        }
                        R.id.calendar -> module.sendEvent(reactContext, "onScrollToToday", null)
                        R.id.start -> module.sendEvent(reactContext, "onTrackTabClicked", null)
                    }
                }
            }
            false
        }

        navigation.selectedItemId = defaultTab.barItemViewId
        // Set explicitly because the listener's false return does not check the item.
        navigation.menu.findItem(defaultTab.barItemViewId)?.isChecked = true

        addNotificationBadges(navigation)
    }

    /**
     * Passes isNotification as false, so the screen is tracked even when the tab is already shown.
     */
    fun selectTab(tab: TabFragment) {
        showFragment(tab)

        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(tab.barItemViewId)?.isChecked = true
    }

    private fun fetchUserData() {
        // Cleared in onCreate when the resubscription offer was opened.
        if (!canShowPopup) return

        scope.launch {
            val uid = AppUtils.currentUserId ?: return@launch

            val hasSeenAndroidPremiumIntro = AppUtils.hasSeenAndroidPremiumIntro(uid)
            val isPremium = AppUtils.hasPremium()

            UserData.documentRef(uid).get()
                .addOnSuccessListener { snapshot ->
                    if (snapshot == null || !snapshot.exists()) return@addOnSuccessListener

                    // Uses the premium and intro values read before the fetch. The popup opens
                    // only when the user document exists.
                    if (!isPremium && !hasSeenAndroidPremiumIntro) {
                        startActivity(PremiumOnboardingPopup.createIntent(this@TabActivity, true))
                    }
                }
                .addOnFailureListener {
                    CrashReporter.recordError(Throwable("Could not fetch user", it))
                }
        }
    }

    /**
     * Synchronized on the activity. Every other visible container is hidden, and the fragments'
     * onHiddenChanged and onResume are called directly rather than through the fragment manager.
     */
    @Synchronized
    fun showFragment(fragment: TabFragment, isNotification: Boolean = false) {
        // Compared with the bar's selection before this call changes the checked item.
        val hasSwitchedTab = fragment.barItemViewId != selectedItemId
        (findViewById<BottomNavigationView>(R.id.navigation)).menu.findItem(fragment.barItemViewId)?.isChecked = true

        tabFragments.forEach {
            // Skips only the target entry; the loop goes on for the other tabs.
            if (it.key.tag == fragment.tag) return@forEach

            if ((findViewById<FrameLayout>(it.key.containerViewId)).visibility == View.VISIBLE) {
                (findViewById<FrameLayout>(it.key.containerViewId)).visibility = View.GONE
                it.value?.onHiddenChanged(true)
                // Hidden fragments get onPause only while the activity is destroyed or finishing.
                if (this.isDestroyed || this.isFinishing) it.value?.onPause()
            }
        }

        val isShown = (findViewById<FrameLayout>(fragment.containerViewId)).visibility
        // Runs on every call for the tab tagged "feed", even when it is already showing, and
        // resets unseenFeedPostCount to 0 on the user document.
        if (fragment.tag == "feed") {
            val uid = AppUtils.currentUserId
            if (uid != null) UserData.documentRef(uid)
                .update(mapOf("unseenFeedPostCount" to 0))
                .addOnFailureListener { err -> CrashReporter.recordError(Throwable("Failed to clear unseenFeedPostCount", err)) }
        }
        // A container that is already visible is not resumed again.
        if (isShown != View.VISIBLE) {
            (findViewById<FrameLayout>(fragment.containerViewId)).visibility = View.VISIBLE
            tabFragments[fragment]?.onResume()
            tabFragments[fragment]?.onHiddenChanged(false)
        }

        // A tap on the current tab from the bar (isNotification true, no switch) is not tracked.
        // Every other case is tracked.
        if (hasSwitchedTab || !isNotification)
            trackScreenView(fragment)

        // Opening START ends the chat bubble and records it as seen.
        if (MockSettings.shouldShowChatBubble && fragment == START) {
            AppPrefs.hasSeenChatBubble = true
            findViewById<RelativeLayout>(R.id.chat_bubble).visibility = View.GONE
        }

        // Trends scrolls to top every time it is shown, including on re-taps.
        if (fragment == TRENDS) {
            val trendsFragment = tabFragments[fragment] as? TrendsFragment
            trendsFragment?.scrollToTop()
        }
    }

    private fun trackScreenView(fragment: TabFragment) {
        when (fragment) {
            // With withOnBoarding set and a previous screen of SignUp or EmailSignUp, an error is
            // recorded instead of tracking Start. A null previous screen is looked up as "".
            START -> intent.getBooleanExtra("withOnBoarding", false).also { withOnboarding ->
                val currentScreen = SegmentAnalyticsScreen.findByName(SegmentAnalyticsScreen.previousScreen ?: "")
                if (withOnboarding && ((currentScreen == SegmentAnalyticsScreen.SignUp || currentScreen == SegmentAnalyticsScreen.EmailSignUp))) CrashReporter.recordError(Throwable("Start screen was tracked before OnBoarding screen"))
                else SegmentAnalyticsScreen.Start.trackScreen()
            }
            SOCIAL -> SegmentAnalyticsScreen.SocialFeed.trackScreen()
            TRENDS -> SegmentAnalyticsScreen.Trends.trackScreen()
            CALENDAR -> SegmentAnalyticsScreen.Calendar.trackScreen()
            PROFILE -> {
                // Which id and viewing_self are sent depends on the fragment type. Any other type
                // sends nothing.
                when (val profileFragment = tabFragments[fragment]) {
                    is UserProfileFragment -> SegmentAnalyticsScreen.UserProfile.trackScreen(mutableMapOf("user_id" to profileFragment.userId(), "viewing_self" to profileFragment.isViewingSelf()))
                    is OwnProfileFragment -> SegmentAnalyticsScreen.UserProfile.trackScreen(mutableMapOf("user_id" to AppUtils.currentUserId, "viewing_self" to true))
                }
            }
            else -> Unit
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to the START fragment first, but only once it is added.
        val startFragment = supportFragmentManager.findFragmentByTag(START.tag)
        if (startFragment != null && startFragment.isAdded)
            tabFragments[START]?.onActivityResult(requestCode, resultCode, data)

        // This case selects the tab named by the "tab" extra and returns. Unknown tags select
        // nothing, and the switch below is skipped.
        if (requestCode == 20457 && resultCode == 20458 && data != null) {
            val tag = data.getStringExtra("tab")
            val feedFragment = TabFragment.values().firstOrNull { it.tag == tag }
            feedFragment?.let { selectTab(it) }
            return
        }

        when (requestCode) {
            20456 -> if (resultCode == 20455) {
                // A missing startTime is passed to the callback as "".
                val planned = data?.getStringExtra("startTime") ?: ""

                ReactCommunicator.manualTrainingCallback?.invoke(planned)
            }
            435 -> {
                // When the result is not RESULT_OK, the disabled-GPS dialog is shown. Otherwise
                // the training that tabHelper already holds is started.
                if (resultCode != Activity.RESULT_OK) {
                    val gpsDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
                    gpsDialogBuilder.setMessage(getString(R.string.start_training_dialog_text_disabled_gps))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.general_ok)) { dialog, _ -> dialog.cancel() }
                    val alert = gpsDialogBuilder.create()
                    alert.show()
                } else {
                    tabHelper.startTrainingActivity(this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The steps run in order: refresh the session, check for dynamic links, refresh the
        // premium cache, then stop the app-load trace.
        SessionRefresher.refresh()
        DeepLinkHandler(this).checkDynamicLink()
        lifecycleScope.launch(Dispatchers.Main) {
            PremiumCache.getInstance().updateCache()
        }
        CrashReporter.appLoadTrace().putAttribute("endpoint", "TabActivity")
        CrashReporter.appLoadTrace().stop()
        // lifecycleScope cancels this with the lifecycle, and the isActive check skips the write
        // once cancelled.
        lifecycleScope.launch(Dispatchers.Main) {
            if (isActive) {
                try {
                    getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                        .edit()
                        .putString("LastAppOpen", ConsentTime.now())
                        .apply()
                } catch (e: CancellationException) {
                    CrashReporter.recordError(Throwable("Last app open time saving cancelled", e))
                }
            }
        }
        // Tracks the current tab on every resume. first throws if no tab matches the selected id.
        trackScreenView(
            tabFragments.keys.first { it.barItemViewId == this@TabActivity.selectedItemId }
        )
        initBillingAndOnboarding()
        // The remote config fetch runs in its own background scope, which is not tied to this
        // activity.
        CoroutineScope(Dispatchers.Default).launch {
            val appConfig = FirebaseRemoteConfig.getInstance()
            LaunchHelper(this@TabActivity).fetchRemoteConfig(appConfig)
        }
    }

    // save selected tab between screen rotations or when the app is killed by the system
    override fun onSaveInstanceState(outState: Bundle) {
        // Null when no tab matches. Then the null string is saved and onCreate falls back to the
        // intent's tag.
        val selectedTab: TabFragment? =
            TabFragment.values().firstOrNull {
                it.barItemViewId == (findViewById<BottomNavigationView>(R.id.navigation)).selectedItemId
            }

        outState.putString("intent_chosen_tab", selectedTab?.tag)
        super.onSaveInstanceState(outState)
    }
}
