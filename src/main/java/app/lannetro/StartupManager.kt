/*
 * Decides which screen a launching activity hands off to, once the signed-in user, any unfinished
 * training, a deep link or a tapped notification are known. The class gets training state, the
 * user, remote config and notification data from a LaunchHelper built on the same activity, and
 * runs its work in main-thread coroutines. It sets up analytics, purchases and billing before
 * routing. Routing goes through one ordered decision, then through per-notification openers that
 * read extras from the launching intent. Most paths push one or more screens and then finish the
 * launching activity.
 */
package app.lannetro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import horse.schvung.equilab.WrongVersionActivity
import horse.schvung.equilab.duringTraining.AfterTrainingActivity
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.duringTraining.DuringTrainingActivity
import horse.schvung.equilab.introAndLogin.LoginStartActivity
import horse.schvung.equilab.models.UserUpdater
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.BrazeManager
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.UserPropertiesManager
import horse.schvung.equilab.network.jobScheduler.JobScheduleManager
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.ChatActivity
import horse.schvung.equilab.reactActivities.CommentSocialActivity
import horse.schvung.equilab.reactActivities.GroupActivity
import horse.schvung.equilab.reactActivities.IntroWelcomeActivity
import horse.schvung.equilab.reactActivities.LiveTrackingActivity
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.reactActivities.ReactAfterTrainingActivity
import horse.schvung.equilab.reactActivities.SimpleIntroActivity
import horse.schvung.equilab.reactActivities.TrailDetails
import horse.schvung.equilab.reactActivities.TrailListActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import horse.schvung.equilab.social.HorseProfileActivity
import horse.schvung.equilab.tabs.TabActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.notify.NotificationEvent
import app.notify.ReminderScheduler
import app.training2.TrainingManager

/**
 * Holds the launching activity and reads its intent extras throughout, so it must stay the
 * activity that received the launch intent.
 */
class StartupManager(val activity: Activity) {
    private val helper = LaunchHelper(activity)

    /**
     * Decides routing. Any value other than NO_PHASE sends startup to the training screens ahead
     * of deep links and notifications.
     */
    enum class TrainingPhase {
        IS_TRAINING, INTERRUPTED, NOT_SAVED, NO_PHASE
    }

    /**
     * Connects billing and checks for active purchases before startup runs. The connected client
     * is passed on so performStartup reuses it instead of opening a second connection. The
     * selectOpenHome value becomes withOnBoarding.
     */
    fun startStartupFlow(selectOpenHome: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            val billing = PremiumBilling(activity)
            billing.connectClient()
            val hasPurchases = billing.hasActivePurchases()
            performStartup(selectOpenHome, hasPurchases, billing)
        }
    }

    /**
     * With the defaults, withOnBoarding is false, so openHome is false and the ordinary routing
     * below decides the screen. The onboarding home only opens when both the flag and active
     * purchases are true.
     */
    fun performStartup(
        withOnBoarding: Boolean = false,
        hasActivePurchases: Boolean = true,
        billing: PremiumBilling? = null
    ) {
        CrashReporter.logInfo("Perform Startup")
        // For example, withOnBoarding true with hasActivePurchases false gives false, and the user
        // falls through to the tab screen instead of onboarding.
        val openHome = withOnBoarding && hasActivePurchases
        CoroutineScope(Dispatchers.Main).launch {
            val trainingPhase = helper.getTrainingPhase()
            val user = helper.loadCurrentUser()
            // The remote config instance is used both for the config fetch and for the app version
            // check below.
            val localizedStrings = FirebaseRemoteConfig.getInstance()


            // Identity setup, purchases, billing and the optional home launch only run for a
            // loaded user. The notification and routing steps after this block run either way.
            user?.let { currentUser ->
                FirebaseAnalytics.getInstance(App.instance).setUserId(currentUser.id)
                CrashReporter.getCrashlytics().setUserId(currentUser.id)

                AppsFlyerLib.getInstance().setCustomerUserId(currentUser.id)

                // Purchases is configured in observer mode with the user id as app user id, so
                // purchase records are tied to the same id given to analytics and crash reports.
                Purchases.configure(
                    PurchasesConfiguration.Builder(
                        activity,
                        "REVENUECAT_API_KEY"
                    )
                        .observerMode(true)
                        .appUserID(currentUser.id)
                        .build()
                )

                val createdAt = currentUser.createdAt
                createdAt?.let {
                    // The creation date is logged in whole seconds. For example, a time of
                    // 1700000000123 ms becomes "1700000000".
                    UserPropertiesManager.UserProperty.UserCreatedAt.log("${it.toDate().time / 1000}")
                }
                helper.fetchRemoteConfig(localizedStrings)

                // A null billing means performStartup was called directly, so a fresh client is
                // connected before prices are cached. Otherwise the client already connected in
                // startStartupFlow is reused.
                if (billing == null) {
                    PremiumBilling(activity).run {
                        connectClient()
                        cacheSubscriptionPrices(activity)
                        endConnectionIfReady()
                    }
                } else {
                    billing.run {
                        cacheSubscriptionPrices(activity)
                        endConnectionIfReady()
                    }
                }

                ChallengeStore.getInstance()
                // This runs before the routing below. When openHome is true, the last routing
                // branch is skipped, so this launch stands alone.
                if (openHome) openHome()
            }
            helper.handleNotificationIntent()
            helper.checkNotificationPermission()

            // All three values are gathered before routing, because the decision below checks them
            // in a fixed order.
            val isVersionApproved = helper.isAppVersionApproved(localizedStrings)
            val openNotificationType = helper.getNotificationType()
            val deepLinkUri = helper.resolveDynamicLink(activity.intent)

            // A tapped notification is tracked by its type id even when routing later goes
            // elsewhere, for example to login.
            openNotificationType?.let {
                SegmentAnalyticsEvent.NotificationTapped.trackEvent(
                    mutableMapOf("notification" to it.id)
                )
            }

            if (user != null && isVersionApproved) {
                // A child coroutine off the main thread (the user update blocks), so routing below
                // does not wait for the user update, property refresh or Braze update.
                launch(Dispatchers.IO) {
                    UserUpdater().perform(user)
                    helper.refreshUserProperties()
                    BrazeManager.updateBrazeInfo(
                        activity,
                        user.id
                    )
                    // Background jobs, training uploads and reminder scheduling are only set up
                    // when no training is in progress or waiting to be saved.
                    if (trainingPhase == TrainingPhase.NO_PHASE) {
                        JobScheduleManager().scheduleJob()
                        TrainingSync2().uploadTrainingsWhenOnline()
                        ReminderScheduler().rescheduleWeeklySummaries()
                        ReminderScheduler().registerNearbyGeofences()
                    }
                }
            }

            // Runs with a null user as well, before any screen is launched.
            helper.trackUserSegment(user)

            CrashReporter.logInfo("After login await")

            // The first matching branch wins. For example, with a signed-in user, an approved
            // version, NO_PHASE, no deep link and a notification type, only
            // handleNotificationClick runs.
            when {
                user == null -> launchActivity(LoginStartActivity::class.java)
                !isVersionApproved -> launchActivity(WrongVersionActivity::class.java)
                trainingPhase != TrainingPhase.NO_PHASE -> routeByPhase(trainingPhase)
                deepLinkUri != null -> DeepLinkHandler(activity).handleUri(deepLinkUri)
                openNotificationType != null -> handleNotificationClick(openNotificationType)
                !openHome -> launchActivity(TabActivity::class.java)
            }
            // The installation id is stored whenever the async lookup succeeds, independent of
            // which screen was chosen. A failed lookup leaves the stored value untouched.
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) AppPrefs.devInstallationId = task.result
            }
            MonthlyRecapNotifier().checkAndCreateRecap()
        }
    }

    /**
     * The phase is never NO_PHASE here. IS_TRAINING resumes the live training screen. INTERRUPTED
     * and NOT_SAVED both go to the after-training screen.
     */
    private fun routeByPhase(trainingPhase: TrainingPhase) {
        if (trainingPhase == TrainingPhase.IS_TRAINING) {
            AppUtils.logServiceState("Startup", true)
            CrashReporter.logInfo("TrainingId: " + TrainingManager.trainingId)
            // Recorded as a non-fatal exception so resumed trainings show up in crash reports next
            // to the logged training id.
            CrashReporter.recordException(Throwable("Training that is unfinished but do have training handler"))
            val intent = DuringTrainingActivity.createIntent(activity).apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            activity.startActivity(intent)
            activity.finish()
        } else {
            val prefs = AppPrefs
            val trainingImages = prefs.trainingImages
            // The trainingId!! throws if no training id is set. The interrupted flag is true only
            // for INTERRUPTED; NOT_SAVED passes false.
            var intent = AfterTrainingActivity.createIntent(
                activity, TrainingManager.trainingId!!,
                trainingPhase == TrainingPhase.INTERRUPTED, true, trainingImages = trainingImages
            )
            // The React after-training screen replaces the native intent when either the feature
            // flag or the local experimental preference is on.
            if (FeatureFlag.AFTER_TRAINING_REFACTOR.enabled() || prefs.experimentalAfterTraining) {
                intent = ReactAfterTrainingActivity.createIntentWithDefaults(
                    activity, TrainingManager.trainingId!!,
                    trainingPhase == TrainingPhase.INTERRUPTED, trainingImages = trainingImages
                )
            }
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * Closes the startup trace with the notification endpoint, then routes by type using extras
     * from the launching intent. Unlisted types fall back to the tab screen.
     */
    private fun handleNotificationClick(notificationType: NotificationType) {
        CrashReporter.getStartupTrace().putAttribute("endpoint", "NotificationClick")
        CrashReporter.getStartupTrace().stop()
        when (notificationType) {
            NotificationType.ChallengeInvite -> {
                // Without a challenge id, the method returns before tracking or navigation.
                val challengeId = activity.intent.getStringExtra("challengeId") ?: return
                SegmentAnalyticsEvent.ChallengeInAppInvitePressed.trackEvent()
                ChallengeProgressManager.openChallengeInvitation(
                    activity,
                    challengeId,
                    SubscriptionReason.PremiumChallengePushNotification,
                )
            }

            // These four types all open the training summary. Only TrainingDone also logs a click
            // event, after the summary is started.
            NotificationType.TrainingDone, NotificationType.PostLike, NotificationType.SocialComment, NotificationType.CoRider -> {
                openTrainingSummary()
                if (NotificationType.TrainingDone == notificationType) {
                    NotificationEvent.trainingDoneNotificationClicked.log()
                }
            }

            NotificationType.SocialFriendRequest -> {
                // The tabs are started first so the notification screen sits on top of them in the
                // back stack.
                activity.startActivity(TabActivity.createTabIntent(activity))
                launchActivity(NotificationActivity::class.java)
            }

            NotificationType.LiveTracking -> openLiveTracking()
            NotificationType.HorseChat, NotificationType.StableChat -> openChat()
            NotificationType.SafetyContactNoMovement -> openSocialFriends()
            NotificationType.GroupPostCreated,
            NotificationType.GroupPostLike,
            NotificationType.GroupPostCommented,
            NotificationType.GroupInvite -> {
                // The profile tab is started before the guard, so a missing id still leaves the
                // user on that tab.
                activity.startActivity(TabActivity.createTabIntent(activity, TabFragment.PROFILE))
                val groupId = activity.intent.getStringExtra("groupId")
                val postId = activity.intent.getStringExtra("postId")
                // The group id is always required, and the post id is required except for
                // GroupInvite. For example, a GroupInvite with only a groupId opens the group,
                // while a GroupPostLike without a postId stops after the tab.
                if (groupId == null || (postId == null && notificationType != NotificationType.GroupInvite)) {
                    return
                }
                activity.startActivity(GroupActivity.createIntent(activity, groupId))
                // Only commented posts also open the comment screen, focused and scrolled to the
                // end, on top of the group.
                if (NotificationType.GroupPostCommented == notificationType) {
                    val bundle = Bundle().apply {
                        putString("id", postId)
                        putBoolean("shouldFocus", true)
                        putBoolean("shouldScrollToEnd", true)
                        putBoolean("isGroupPost", true)
                    }
                    val intent = Intent(activity, CommentSocialActivity::class.java)
                    intent.putExtra("postContentMap", bundle)
                    activity.startActivity(intent)
                }
            }

            NotificationType.TrailInvite -> {
                activity.startActivity(TabActivity.createTabIntent(activity, TabFragment.START))
                val trailId = activity.intent.getStringExtra("id")
                val ownerId = activity.intent.getStringExtra("ownerId")
                val trainingId = activity.intent.getStringExtra("trainingId")
                // All three trail extras are required. If any is missing, only the start tab is
                // shown.
                if (trailId == null || ownerId == null || trainingId == null) return
                SegmentAnalyticsEvent.TrailLinkPressed.trackEvent(
                    mutableMapOf(
                        "trail_id" to trailId,
                        "owner_id" to ownerId,
                        "training_id" to trainingId
                    )
                )
                val intentList = TrailListActivity.createIntent(activity)
                val intentDetails = TrailDetails.createIntent(
                    activity,
                    trailId,
                    ownerId,
                    trainingId,
                    "notification"
                )
                // The list is started before the details so going back from the details lands on
                // the trail list.
                activity.startActivity(intentList)
                activity.startActivity(intentDetails)
            }

            NotificationType.CustomFirebase -> {
                // The "records" branch opens the horse profile in its own coroutine, so the
                // website check below runs without waiting for it. Any other value skips to the
                // website check.
                when (activity.intent.getStringExtra("notificationNavigation")) {
                    "records" -> CoroutineScope(Dispatchers.Main).launch {
                        HorseProfileLoader().openHorseProfile(activity)
                    }

                    "premium" -> {
                        activity.startActivity(TabActivity.createTabIntent(activity))
                        val intent = Intent(activity, PremiumActivity::class.java)
                        // The whole set of launch extras is forwarded as "params" to the premium
                        // screen.
                        intent.putExtra("params", activity.intent.extras)
                        activity.startActivity(intent)
                        activity.finish()
                    }
                }
                // The website is checked after the navigation switch for any CustomFirebase
                // notification, and opens in a Custom Tab over the tab screen.
                val url = activity.intent.getStringExtra("openWebsite")
                if (url != null) {
                    activity.startActivity(
                        TabActivity.createTabIntent(activity)
                    )
                    CustomTabsIntent.Builder().build()
                        .launchUrl(activity, Uri.parse(url))
                }
            }

            NotificationType.FriendFirstTraining -> {
                // All navigation for this type is inside the feature flag check.
                if (FeatureFlag.NOTIFICATION_CENTER_UPDATES.enabled()) {
                    val intent = Intent(activity, NotificationActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    activity.startActivity(intent)
                    val trainingSummaryIntent =
                        TrainingSummaryActivity.newTrainingIntent(
                            activity,
                            activity.intent.getStringExtra("trainingId"),
                            activity.intent.getStringExtra("userId"),
                            activity.intent.getBooleanExtra("isManualTraining", false),
                            false,
                        )
                    activity.startActivity(trainingSummaryIntent)
                    activity.finish()
                }
            }

            else -> launchActivity(TabActivity::class.java)
        }
    }

    private fun openLiveTracking() {
        // The literal is compared first, so a missing "status" extra logs the finished event.
        if ("active" == activity.intent.getStringExtra("status")) {
            FirebaseAnalytics.getInstance(activity).logEvent("LiveTrackingStarted_pressed", null)
        } else {
            FirebaseAnalytics.getInstance(activity).logEvent("LiveTrackingFinished_pressed", null)

        }

        activity.startActivity(TabActivity.createTabIntent(activity, TabFragment.SOCIAL))

        // Without a "userId" extra, only the social tab is shown before the activity finishes.
        if (activity.intent.hasExtra("userId")) {
            val intent = Intent(activity, LiveTrackingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            val temp = activity.intent.getStringExtra("userId")
            val bundle = Bundle()
            bundle.putString("friendsId", temp)
            intent.putExtra("postContentMap", bundle)
            activity.startActivity(intent)
        }
        activity.finish()
    }

    private fun openSocialFriends() {
        activity.startActivity(TabActivity.createTabIntent(activity, TabFragment.SOCIAL))

        if (activity.intent.hasExtra("userId")) {
            val intent = Intent(activity, LiveTrackingActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            val temp = activity.intent.getStringExtra("userId")
            val bundle = Bundle()
            bundle.putString("friendsId", temp)
            intent.putExtra("postContentMap", bundle)
            activity.startActivity(intent)
        }
        activity.finish()
    }

    /**
     * The training id is copied straight from the launch extras, null included, to the summary
     * screen.
     */
    private fun openTrainingSummary() {
        activity.startActivity(TabActivity.createTabIntent(activity))

        val intent = Intent(activity, TrainingSummaryActivity::class.java)
        intent.putExtra("trainingId", activity.intent.getStringExtra("trainingId"))
        activity.startActivity(intent)

        activity.finish()
    }

    private fun openChat() {
        CrashReporter.logInfo("StartupManager startChat")
        val id = activity.intent.getStringExtra("stableID")
        val horseId = activity.intent.getStringExtra("horseID")
        // Either a stable id or a horse id is required. When both are present, the stable chat
        // path wins.
        if (id == null && horseId == null) {
            CrashReporter.recordException(Exception("Missing stable or horse id"))
            return
        }
        val userID = activity.intent.getStringExtra("ownerId")
        val chatTitle = activity.intent.getStringExtra("activityTitle")
        // The profile tab is started before the chat is checked, so an invalid chat below returns
        // with this tab already started and the launching activity not finished.
        activity.startActivity(TabActivity.createTabIntent(activity, TabFragment.PROFILE))
        val chat = Intent(activity, ChatActivity::class.java)
        chat.putExtra("activityTitle", chatTitle)
        if (id != null) {
            // Stable chat
            val intent = GroupActivity.createIntent(activity, id)
            // A stable chat counts as valid only if a chat returned by AppUtils.getValidChats has
            // a matching stableId. A null result counts as invalid too.
            val stableChats =
                AppUtils.getValidChats()?.filter { it.value.stableId == id }
            if (stableChats.isNullOrEmpty()) {
                CrashReporter.recordException(Exception("Invalid stable chat"))
                return
            }
            activity.startActivity(intent)
            chat.putExtra("stableID", id)
            activity.startActivity(chat)
            activity.finish()
        } else if (horseId != null && userID != null) {
            val intent = HorseProfileActivity.createIntent(activity, horseId, userID)
            val horseChats =
                AppUtils.getValidChats()?.filter { it.value.horseId == horseId }
            if (horseChats.isNullOrEmpty()) {
                CrashReporter.recordException(Exception("Invalid horse chat"))
                return
            }
            // The training id is passed to the horse profile.
            intent.putExtra("trainingId", activity.intent.getStringExtra("trainingId"))
            activity.startActivity(intent)
            chat.putExtra("horseID", horseId)
            activity.startActivity(chat)
            activity.finish()
        } else {
            launchActivity(TabActivity::class.java)
        }
    }

    /**
     * Picks the intro screen shown over a freshly cleared tab screen that is marked for
     * onboarding.
     */
    private fun openHome() {
        val state = PremiumCache.instance.getCurrentPremiumState()
        // A missing premium state counts as not eligible for the retention offer.
        val isEligibleForRetentionOfferPrompt = state?.isEligibleForResubscriptionOffer == true

        val introIntent =
            if (SubscriptionPriceRetriever.hasOccasionalOffer() && !isEligibleForRetentionOfferPrompt) {
                PremiumActivity.createIntent(
                    activity,
                    SubscriptionReason.OccasionalOfferIntro,
                    null,
                    null
                )
            } else if (Experiments.SingleIntroPage().isEnabled()) {
                IntroWelcomeActivity.newIntent(activity)
            } else {
                Intent(activity, SimpleIntroActivity::class.java)
            }
        val intent = Intent(activity, TabActivity::class.java)
        // The flags clear the current task so the tab screen becomes its root, and the intro
        // started next sits on top of it.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("withOnBoarding", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activity.startActivity(intent)
        activity.startActivity(introIntent)
        activity.finish()
    }

    /**
     * Starts the class as the root of a cleared task and finishes the launching activity, so back
     * does not return to startup.
     */
    private fun launchActivity(cls: Class<*>) {
        val intent = Intent(activity, cls)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
