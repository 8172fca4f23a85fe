/*
 * Turns an incoming link URI into navigation for the given activity. checkDynamicLink resolves the
 * activity's intent through Firebase Dynamic Links on a background coroutine and passes the result
 * to handleUri. handleUri checks query parameters in a fixed priority order, then starts
 * activities, switches tabs or accepts horse and stable invites, with most branches going through
 * launchIntents so a tab screen sits underneath the targets. The loading dialog is shared:
 * handleUri shows it for stable invites and loadStableInvite hides it on each of its outcomes. Two
 * share methods build a plain-text send intent, log an analytics event and open a chooser.
 */
package app.lannetro

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.braze.support.BundleUtils.toBundle
import com.braze.ui.support.UriUtils.getQueryParameters

import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.AchievementsReactActivity
import horse.schvung.equilab.reactActivities.CalendarSelectDate
import horse.schvung.equilab.reactActivities.GoalSettingsActivity
import horse.schvung.equilab.reactActivities.GroupActivity
import horse.schvung.equilab.reactActivities.LiveTrackingSettingsActivity
import horse.schvung.equilab.reactActivities.MonthlyRecap
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import horse.schvung.equilab.reactActivities.ReferralsShareActivity
import horse.schvung.equilab.reactActivities.SimpleIntroActivity
import horse.schvung.equilab.reactActivities.TrailDetails
import horse.schvung.equilab.reactActivities.TrailListActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import horse.schvung.equilab.reactActivities.UserTrainingHistoriesActivity
import horse.schvung.equilab.tabs.TabActivity

import app.social.SocialFeedFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import java.util.Date

class DeepLinkHandler(val activity: Activity) {
    /**
     * Shown only by the stable-invite branch of handleUri and hidden again inside
     * loadStableInvite.
     */
    private val loader = LoadingDialog(activity)

    /**
     * When the current activity is not a TabActivity, a tab intent for tab is started first so the
     * targets open above it. Each intent then starts in list order, so the last one ends up on
     * top. An empty list still opens the tab screen from any non-tab activity. A MainActivity is
     * finished afterwards, which removes it from the back stack.
     */
    private fun launchIntents(intents: List<Intent>, tab: TabFragment = TabFragment.START) {
        if (activity !is TabActivity) {
            activity.startActivity(TabActivity.createTabIntent(activity, tab))
        }
        if (intents.isNotEmpty()) {
            intents.forEach {
                activity.startActivity(it)
            }
        }
        if (activity is MainActivity) {
            activity.finish()
        }
    }

    /**
     * Without a current user id the link is not resolved and a non-fatal is recorded instead. The
     * lookup and handleUri run on Dispatchers.Default with isLaunch true, which is why tab changes
     * inside handleUri are posted with runOnUiThread.
     */
    fun checkDynamicLink() {
        if (AppUtils.getCurrentUserId() == null) {
            CrashReporter.recordNonFatal(Throwable("Missing stable id when checking dynamic link"))
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            // A null result, either no pending link or a failed lookup, ends the coroutine without
            // any navigation.
            val dynamicLink = fetchDynamicLink() ?: return@launch
            handleUri(dynamicLink, true)
        }
    }

    /**
     * Passes the URL to callback synchronously on the caller's thread, with userId before
     * trainingId in the path. For example, userId "u1" and trainingId "t9" give a link ending in
     * /u1/t9. shareTrainingLink is the caller that consumes it.
     */
    fun buildSafetyLink(trainingId: String, userId: String, callback: (String?) -> Unit) {
        callback(
            "https://tracking.example/safety-tracking/${userId}/${trainingId}"
        )
    }

    /**
     * The horse document is fetched by id, and setFavoriteHorse(id, false) is called only when it
     * exists. The caller navigates right away without waiting for this lookup, and a failed lookup
     * is not handled here.
     */
    private fun loadHorseInvite(id: String) {
        if (AppUtils.getCurrentUserId() == null) {
            CrashReporter.recordNonFatal(Throwable("Missing user id when creating horse invite"))
            return
        }
        Horse.documentRef(id).get().addOnSuccessListener { doc ->
            if (doc.exists()) {
                // First check that the document exists.
                TrainingSync2().setFavoriteHorse(id, false)
            }
        }
    }

    /**
     * The activity parameter shadows the class property; handleUri passes that same activity.
     * Every exit path calls loader.hideLoading, which balances the showLoading call handleUri
     * makes just before this call.
     */
    private fun loadStableInvite(id: String, activity: Activity) {
        if (AppUtils.getCurrentUserId() == null) {
            loader.hideLoading()
            CrashReporter.recordNonFatal(Throwable("Missing stable id when creating stable invite"))
            return
        }
        Stable.documentRef(id).get().addOnSuccessListener { doc ->
            if (doc.exists()) {
                // First check that the document exists.
                TrainingSync2().setStableMembership(
                    stableId = id,
                    isAlreadyMember = false,
                    activity
                ) { e ->
                    if (e == null) {
                        // Membership was accepted. The loader is hidden, the member count and
                        // analytics run in the background, and the confirmation dialog is shown at
                        // once without waiting for the count.
                        loader.hideLoading()
                        val stableData = doc.toObject(Stable::class.java)
                        stableData?.let {
                            // A separate coroutine counts PublicUserData documents whose stables
                            // map marks this stable id as true. That count becomes member_count in
                            // the StableInviteAccepted event.
                            CoroutineScope(Dispatchers.Default).launch {
                                val membersSnapshot = try {
                                    PublicUserData.dbRef()
                                        .whereEqualTo("stables.$id", true)
                                        .get()
                                        .await()
                                } catch (e: Exception) {
                                    // A failed member query records a non-fatal and skips both
                                    // analytics events. The dialog is unaffected because it is
                                    // shown outside this coroutine.
                                    CrashReporter.recordNonFatal(e)
                                    return@launch
                                }
                                val memberCount = membersSnapshot.size()
                                val segmentMessage = mapOf(
                                    "stable_id" to id,
                                    "user_id" to AppUtils.getCurrentUserId(),
                                    "member_count" to memberCount,
                                )
                                SegmentAnalyticsEvent.StableInviteAccepted.trackEvent(segmentMessage)

                                val eventMessage = mapOf(
                                    "name" to it.name,
                                    "stable_id" to id,
                                    "distance_away" to null
                                )
                                SegmentAnalyticsEvent.StableJoined.trackEvent(eventMessage)
                            }
                        }
                        // If the document cannot be mapped to Stable, stableData is null and both
                        // events are skipped. The dialog still shows, with a null name argument in
                        // its message.
                        AppUtils.createConfirmDialog(
                            activity,
                            activity.getString(R.string.general_stable_invitation_accepted_dialog_title),
                            activity.getString(
                                R.string.general_stable_invitation_accepted_dialog_message,
                                stableData?.name
                            )
                        ).show()
                    } else {
                        // setStableMembership reported an error. Only the loader is hidden; no
                        // dialog or analytics follow.
                        loader.hideLoading()
                    }
                }
            } else {
                // The stable document does not exist, so the invite is dropped after hiding the
                // loader.
                loader.hideLoading()
            }
        }.addOnFailureListener {
            // A failed document fetch also just hides the loader.
            loader.hideLoading()
        }
    }


    /**
     * Resolves the dynamic link of the activity's intent. Resumes with null when the lookup fails,
     * and only resumes while the coroutine context is still active.
     */
    private suspend fun fetchDynamicLink(): Uri? {
        return suspendCoroutine { continuation ->
            com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().getDynamicLink(activity.intent).addOnCompleteListener { task ->
                if (continuation.context.isActive) {
                    if (task.exception != null) {
                        CrashReporter.log("DynamicLink Exception: ${task.exception}")
                        continuation.resume(null)
                    } else {
                        // A successful task with no pending link yields a null result, so the
                        // coroutine resumes with null.
                        val pendingDynamicLinkData: com.google.firebase.dynamiclinks.PendingDynamicLinkData? = task.result
                        val deepLink: Uri? = pendingDynamicLinkData?.link

                        continuation.resume(deepLink)
                    }
                }
            }
        }
    }

    /**
     * Only the first matching branch runs, in this order: horse-invite, share-training,
     * stable-invite, in-app-campaign, records, then the navigationId values. isLaunch is true when
     * the URI comes from the launch intent, and many branches return immediately in that case. An
     * early return exits the whole method, which also skips the friend-request step at the end.
     */
    suspend fun handleUri(
        uri: Uri,
        isLaunch: Boolean = false,
    ) {
        val queryParameters = uri.queryParameterNames
        val horseId = uri.getQueryParameter("horse-invite")
        val trainingId = uri.getQueryParameter("share-training")
        val stableId = uri.getQueryParameter("stable-invite")
        // These two flags only test whether the parameter name is present, so "?records" with no
        // value still matches. horse-invite, share-training and stable-invite instead need a
        // non-empty value.
        var premiumDeepLink = queryParameters.contains("in-app-campaign")
        var recordDeepLink = queryParameters.contains("records")
        // Any value, even an empty one, sets this flag, because only a missing parameter gives
        // null.
        val friendRequest = uri.getQueryParameter("friend-request-email") != null
        val navigationDeepLink = uri.getQueryParameter("navigationId")

        // The favourite update runs asynchronously while navigation proceeds. Outside TabActivity,
        // launchIntents first starts a START tab intent. This profile intent's NEW_TASK and
        // CLEAR_TASK flags then clear the existing task, so the profile tab starts in a fresh
        // task.
        if (!horseId.isNullOrEmpty()) {
            CrashReporter.log("handleHorseIntent")
            loadHorseInvite(horseId)
            val intent = TabActivity.createTabIntent(activity, TabFragment.PROFILE).apply {
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            launchIntents(listOf(intent))
        } else if (!trainingId.isNullOrEmpty()) {
            // Shared-training links are ignored when they arrive as the launch link.
            if (isLaunch) return
            val intent = Intent(activity, TrainingSummaryActivity::class.java)
            intent.putExtra("trainingId", trainingId)
            launchIntents(listOf(intent))
        } else if (!stableId.isNullOrEmpty()) {
            CrashReporter.log("handleStableIntent")
            // Outside TabActivity the invite is processed but no navigation happens. Inside one,
            // the profile tab is selected on the UI thread because this method may run on a
            // background coroutine.
            loader.showLoading()
            loadStableInvite(stableId, activity)
            val flagActivity = activity as? TabActivity ?: return
            activity.runOnUiThread {
                flagActivity.selectTab(TabFragment.PROFILE)
            }
        } else if (premiumDeepLink) {
            // The entry point depends on the current activity type and, for TabActivity, on the
            // selected bottom-bar item. Any other activity or tab gives null.
            val source = when (activity) {
                is SimpleIntroActivity -> PremiumEntryPoint.OpenedFromIntro
                is LiveTrackingSettingsActivity -> PremiumEntryPoint.OpenedFromLiveTracking
                is CalendarSelectDate -> PremiumEntryPoint.OpenedFromCalendar
                is TabActivity -> {
                    when (activity.selectedItemId2) {
                        TabFragment.SOCIAL.barItemViewId -> PremiumEntryPoint.OpenedFromFeed
                        TabFragment.PROFILE.barItemViewId -> PremiumEntryPoint.OpenedFromUserProfile
                        else -> null
                    }
                }

                else -> null
            }
            PremiumNavigator.launch(
                act = activity,
                subscriptionReason = SubscriptionReason.MarketingLink,
                entryPoint = source,
                null,
                null,
            )
        } else if (recordDeepLink || navigationDeepLink == "records") {
            // Without a user, or when findHorseProfileIntent throws or returns null, the method
            // returns without navigating. A thrown exception is recorded as a non-fatal first.
            val currentUserId = AppUtils.getCurrentUserId() ?: return
            val recordIntent = (try {
                HorseProfileLoader().findHorseProfileIntent(
                    activity,
                    currentUserId
                )
            } catch (e: Exception) {
                CrashReporter.recordNonFatal(e)
                null
            }) ?: return
            launchIntents(listOf(recordIntent), TabFragment.PROFILE)
        } else if (navigationDeepLink == "premium") {
            val intent = Intent(activity, PremiumActivity::class.java)
            // The URI's query parameters are handed to PremiumActivity as a bundle under the
            // "params" extra.
            val bundle = uri.getQueryParameters().toBundle()
            intent.putExtra("params", bundle)
            launchIntents(listOf(intent))
        } else if (navigationDeepLink == "trends") {
            // This branch starts the clearing tab intent directly rather than through
            // launchIntents, and the current activity is not explicitly finished.
            val intent = TabActivity.createTabIntent(activity, TabFragment.TRENDS).apply {
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.startActivity(intent)
        } else if (navigationDeepLink == "achievements") {
            if (isLaunch) return
            // Nothing happens when no user data is cached. Otherwise the cached achievements are
            // passed as a bundle and the screen opens without animation over the START tab.
            DataCache.getInstance().userData?.let {
                val achievementIntent = AchievementsReactActivity.createIntent(activity, it.achievements.toBundle())
                achievementIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                launchIntents(listOf(achievementIntent))
            }
        } else if (navigationDeepLink == "user-profile") {
            if (isLaunch) return
            val intent = TabActivity.createTabIntent(activity, TabFragment.PROFILE).apply {
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.startActivity(intent)
        } else if (navigationDeepLink == "groupInvite") {
            if (isLaunch) return
            // A missing groupId still falls back to launchIntents with an empty list. That opens
            // the START tab screen only when the current activity is not a TabActivity.
            val groupId = uri.getQueryParameter("groupId")
            if (groupId != null) {
                val intent = GroupActivity.createIntent(activity, groupId)
                val segmentMessage = mapOf(
                    "group_id" to groupId,
                    "user_id" to AppUtils.getCurrentUserId(),
                )
                SegmentAnalyticsEvent.GroupLinkPressed.trackEvent(segmentMessage)
                launchIntents(listOf(intent), TabFragment.PROFILE)
            } else {
                launchIntents(emptyList())
            }
        } else if (navigationDeepLink == "challengeInvite") {
            if (isLaunch) return
            val challengeId = uri.getQueryParameter("challengeId")
            if (challengeId != null) {
                val segmentMessage = mapOf(
                    "challenge_id" to challengeId,
                    "user_id" to AppUtils.getCurrentUserId(),
                )
                SegmentAnalyticsEvent.ChallengeLinkPressed.trackEvent(segmentMessage)
                // When the id is present, navigation is left to openChallengeInvitation, so
                // launchIntents is not called here.
                ChallengeProgressManager.openChallengeInvitation(
                    activity = activity,
                    challengeId = challengeId,
                    subscriptionReason = SubscriptionReason.PremiumChallengeInvitationLink,
                )
            } else {
                launchIntents(emptyList())
            }
        } else if (navigationDeepLink == "monthlyRecap") {
            if (isLaunch) return
            // A recap check runs, then the recap for the current date opens above the SOCIAL tab.
            MonthlyRecapNotifier().checkAndCreateRecap()
            launchIntents(
                listOf(MonthlyRecap.createIntentFromDate(activity, Date())),
                TabFragment.SOCIAL
            )
        } else if (navigationDeepLink == "referralInvite") {
            if (isLaunch) return
            launchIntents(
                listOf(ReferralsShareActivity.createIntent(activity, "Notification")),
                TabFragment.START
            )
        } else if (navigationDeepLink == "home") {
            if (isLaunch) return
            // Inside TabActivity the tab is switched in place on the UI thread. Any other activity
            // starts a tab intent and finishes itself. The friends and challenges branches below
            // follow the same pattern.
            if (activity is TabActivity) {
                activity.runOnUiThread {
                    activity.selectTab(TabFragment.START)
                }
            } else {
                val intent = TabActivity.createTabIntent(activity, TabFragment.START)
                activity.startActivity(intent)
                activity.finish()
            }
        } else if (navigationDeepLink == "friends") {
            if (isLaunch) return
            if (activity is TabActivity) {
                activity.runOnUiThread {
                    activity.selectTab(TabFragment.SOCIAL)
                }
            } else {
                val intent = TabActivity.createTabIntent(activity, TabFragment.SOCIAL)
                activity.startActivity(intent)
                activity.finish()
            }
        } else if (navigationDeepLink == "challenges") {
            if (isLaunch) return
            // Inside TabActivity only the SOCIAL tab is selected. The CHALLENGES sub-tab is passed
            // only when a new tab intent is started.
            if (activity is TabActivity) {
                activity.runOnUiThread {
                    activity.selectTab(TabFragment.SOCIAL)
                }
            } else {
                val intent = TabActivity.createTabIntent(activity, TabFragment.SOCIAL, SocialFeedFragment.SocialTab.CHALLENGES)
                activity.startActivity(intent)
                activity.finish()
            }
        } else if (navigationDeepLink == "join-challenge") {
            if (isLaunch) return
            val challengeId = uri.getQueryParameter("challengeId")
            // A missing or empty challengeId returns without navigation. Otherwise the tab screen
            // starts first so GoalSettingsActivity sits above it, and the current activity
            // finishes whatever its type.
            if (challengeId.isNullOrEmpty()) return
            val intent = TabActivity.createTabIntent(activity, TabFragment.SOCIAL, SocialFeedFragment.SocialTab.CHALLENGES)
            val challengeIntent = GoalSettingsActivity.createIntent(activity, challengeId)
            activity.startActivity(intent)
            activity.startActivity(challengeIntent)
            activity.finish()
        } else if (navigationDeepLink == "trainings") {
            if (isLaunch) return
            // Without a current user nothing opens. The display name is passed through unchecked
            // to the training history screen above the PROFILE tab.
            val currentUserId = AppUtils.getCurrentUserId() ?: return
            val displayName = AppUtils.getUserDisplayName()
            launchIntents(
                listOf(UserTrainingHistoriesActivity.createIntent(activity, currentUserId, displayName)),
                TabFragment.PROFILE
            )
        } else if (navigationDeepLink == "trailInvite") {
            if (isLaunch) return
            val trailId = uri.getQueryParameter("trailId")
            val ownerId = uri.getQueryParameter("ownerId")
            val trainingId = uri.getQueryParameter("trainingId")

            // All three ids are required; if any is missing, only the fallback tab screen opens.
            // TrailListActivity is listed before TrailDetails so that details end up on top of the
            // list.
            if (trailId != null && ownerId != null && trainingId != null) {
                SegmentAnalyticsEvent.TrailLinkPressed.trackEvent(
                    mapOf("trail_id" to trailId, "owner_id" to ownerId, "training_id" to trainingId)
                )
                launchIntents(
                    listOf(
                        TrailListActivity.createIntent(activity),
                        TrailDetails.createIntent(
                            context = activity,
                            trailId = trailId,
                            ownerId = ownerId,
                            trainingId = trainingId,
                            source = "notification"
                        )
                    )
                )
            } else {
                launchIntents(emptyList())
            }
        }
        // This runs after whichever branch matched, as long as that branch did not return early.
        // For example, "?navigationId=trends&friend-request-email=x" opens the trends tab and then
        // NotificationActivity.
        if (friendRequest) {
            val intent = Intent(activity, NotificationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            activity.startActivity(intent)
        }
    }

    fun shareTrainingLink(trainingId: String, callback: () -> Unit) {
        // Without a current user the method returns without invoking callback. On every other path
        // callback is invoked exactly once.
        val currentUserId = AppUtils.getCurrentUserId() ?: return
        buildSafetyLink(trainingId, currentUserId) { link ->
            if (link == null) {
                callback()
                CrashReporter.recordNonFatal(Throwable("Could not create link for liveTracking"))
                return@buildSafetyLink
            }

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    activity.getString(R.string.live_tracking_send_message) + " $link"
                )
                type = "text/plain"
            }

            // resolveActivity checks that some app accepts plain-text ACTION_SEND. Only then is
            // the analytics event logged and the chooser started; otherwise a non-fatal is
            // recorded.
            if (sendIntent.resolveActivity(activity.packageManager) != null) {
                val segmentMessage = mapOf("url" to link)
                SegmentAnalyticsEvent.SafetyLinkShared.trackEvent(segmentMessage)

                val shareIntent = Intent.createChooser(sendIntent, null)
                activity.startActivity(shareIntent)
                callback()
            } else {
                CrashReporter.recordNonFatal(Throwable("Could not find any app to handle text"))
                callback()
            }
        }
    }

    /**
     * Takes a ready-made link rather than building one, and titles the chooser with a string
     * resource. callback runs only after the chooser has been started.
     */
    fun shareLiveTrackingLink(link: String, callback: () -> Unit) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                activity.getString(R.string.live_tracking_send_message) + " $link"
            )
            type = "text/plain"
        }

        // When no app can handle plain text, a non-fatal is recorded and this method returns
        // without invoking callback.
        if (sendIntent.resolveActivity(activity.packageManager) != null) {
            val segmentMessage = mapOf("url" to link)
            SegmentAnalyticsEvent.SafetyLinkShared.trackEvent(segmentMessage)

            activity.startActivity(
                Intent.createChooser(
                    sendIntent,
                    activity.getString(R.string.live_tracking_link_alert_send)
                )
            )
            callback()
        } else {
            CrashReporter.recordNonFatal(Throwable("Could not find any app to handle text"))
        }
    }
}
