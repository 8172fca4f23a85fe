/*
 * Turns navigation requests from the React Native JavaScript side into native Android screen
 * changes. Each exposed method reads the current activity from the ReactApplicationContext and
 * builds an Intent, either directly or through the target screen's createIntent/newIntent factory.
 * It copies the JS arguments into extras, with ReadableMap values converted to Bundles by
 * Arguments.toBundle, then starts the screen. Most methods do nothing when there is no current
 * activity. Some pass a JS Promise or Callback to ReactCommunicator or to the target screen so
 * that a later native screen can answer, and others act on the screen already showing instead of
 * opening a new one. Background lookups run in coroutines on Dispatchers.Default and return to the
 * main thread through runOnUiThread before touching views.
 */
package horse.schvung.equilab.react

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.braze.support.BundleUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import base.ReactToolbarActivity
import horse.schvung.equilab.FullscreenVideoImageActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.AchievementDetailsActivity
import horse.schvung.equilab.reactActivities.AchievementsReactActivity
import horse.schvung.equilab.reactActivities.AddPostReactActivity
import horse.schvung.equilab.reactActivities.LanneTroSettingsActivity
import horse.schvung.equilab.reactActivities.CalendarAddItem
import horse.schvung.equilab.reactActivities.CalendarEditItem
import horse.schvung.equilab.reactActivities.CalendarItemTypeSelector
import horse.schvung.equilab.reactActivities.CalendarMonthlyOverviewActivity
import horse.schvung.equilab.reactActivities.CalendarSelectDate
import horse.schvung.equilab.reactActivities.ChallengeInviteActivity
import horse.schvung.equilab.reactActivities.ChallengeSummaryActivity
import horse.schvung.equilab.reactActivities.ChatActivity
import horse.schvung.equilab.reactActivities.CommentSocialActivity
import horse.schvung.equilab.reactActivities.EditGroupActivity
import horse.schvung.equilab.reactActivities.EditGroupPostActivity
import horse.schvung.equilab.reactActivities.EditTrail
import horse.schvung.equilab.reactActivities.EmailOptInActivity
import horse.schvung.equilab.reactActivities.FilterTrailsActivity
import horse.schvung.equilab.reactActivities.FindFriendsActivity
import horse.schvung.equilab.reactActivities.FindGroupsActivity
import horse.schvung.equilab.reactActivities.FriendsListActivity
import horse.schvung.equilab.reactActivities.GoalSettingsActivity
import horse.schvung.equilab.reactActivities.GoalsActivity
import horse.schvung.equilab.reactActivities.GroupActivity
import horse.schvung.equilab.reactActivities.GroupInviteActivity
import horse.schvung.equilab.reactActivities.GroupMemberListActivity
import horse.schvung.equilab.reactActivities.InterruptTrainingActivity
import horse.schvung.equilab.reactActivities.IntroWelcomeActivity
import horse.schvung.equilab.reactActivities.LikeList
import horse.schvung.equilab.reactActivities.LinkTrailActivity
import horse.schvung.equilab.reactActivities.LiveTrackingActivity
import horse.schvung.equilab.reactActivities.LiveTrackingSettingsActivity
import horse.schvung.equilab.reactActivities.ManualTrainingReactActivity
import horse.schvung.equilab.reactActivities.MonthlyRecap
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import horse.schvung.equilab.reactActivities.PremiumOnboardingPopup
import horse.schvung.equilab.reactActivities.PremiumRewardDetails
import horse.schvung.equilab.reactActivities.PremiumRewardList
import horse.schvung.equilab.reactActivities.QRCodeScanActivity
import horse.schvung.equilab.reactActivities.ReactAfterTrainingActivity
import horse.schvung.equilab.reactActivities.RecordsActivity
import horse.schvung.equilab.reactActivities.ReferralsShareActivity
import horse.schvung.equilab.reactActivities.SelectFriendActivity
import horse.schvung.equilab.reactActivities.SelectMedical
import horse.schvung.equilab.reactActivities.SelectPeriodActivity
import horse.schvung.equilab.reactActivities.SelectTraining
import horse.schvung.equilab.reactActivities.SharedFeed
import horse.schvung.equilab.reactActivities.SimpleIntroActivity
import horse.schvung.equilab.reactActivities.TimelineGroupDetailsActivity
import horse.schvung.equilab.reactActivities.TrailDetails
import horse.schvung.equilab.reactActivities.TrailInviteActivity
import horse.schvung.equilab.reactActivities.TrailListActivity
import horse.schvung.equilab.reactActivities.TrailMapActivity
import horse.schvung.equilab.reactActivities.TrainingDetailsActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import horse.schvung.equilab.reactActivities.TrainingTimelineActivity
import horse.schvung.equilab.reactActivities.TrimTrailActivity
import horse.schvung.equilab.reactActivities.UserTrainingHistoriesActivity
import horse.schvung.equilab.reactActivities.WelcomeNotification
import horse.schvung.equilab.settings.EditHorseActivity
import horse.schvung.equilab.settings.EditUserActivity
import horse.schvung.equilab.settings.pictures.ImagesActivity
import horse.schvung.equilab.social.HorseProfileActivity
import horse.schvung.equilab.social.SelectHorsesActivity
import horse.schvung.equilab.social.StableFindActivity
import horse.schvung.equilab.social.StableProfileActivity
import horse.schvung.equilab.social.UserProfileReactActivity
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.training.AddManualTrainingActivity
import horse.schvung.equilab.training.TrainingMapActivity
import app.mock.MockPlayback
import app.lannetro.AppUtils
import app.lannetro.ChallengeStatusFilter
import app.lannetro.ChallengeStore
import app.lannetro.CrashReporter
import app.lannetro.MockSettings
import app.lannetro.PremiumNavigator
import app.lannetro.PromiseSession
import app.lannetro.TrainingSync2
import app.social.SocialFeedFragment
import starttraining.StartTrainingFragment
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import horse.schvung.equilab.ReactCommunicator

class NativeNavigationModule(@JvmField val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds the module under this exact string, so changing it breaks every JS call
     * site.
     */
    override fun getName() = "NativeNavigationModule"


    @ReactMethod
    fun openChallengeSummary(challengeId: String) {
        // The summary is started first, and only afterwards is a calling goal settings screen
        // finished. Back from the summary therefore skips goal settings, while calls from any
        // other screen leave the caller in place.
        if (reactContext.currentActivity != null) {
            reactContext.currentActivity?.startActivity(ChallengeSummaryActivity.createIntent(reactContext, challengeId))

            if (reactContext.currentActivity is GoalSettingsActivity) {
                reactContext.currentActivity?.finish()
            }
        }
    }

    @ReactMethod
    fun openTrainingTimeline(trainingId: String) {
        // The intent is built with the current activity as context even when that is null; in that
        // case the safe call below starts nothing.
        val intent = Intent(reactContext.currentActivity, TrainingTimelineActivity::class.java)
        intent.putExtra("trainingId", trainingId)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun launchChallengeGoalUpdate(challengeId: String, achievedMilestone: String) {
        // The activity and user id are captured before the coroutine starts, so the follow-up
        // screens are launched from the screen that made the call even if the UI changes while the
        // store is queried.
        val activity = reactContext.currentActivity
        val currentUserId = DataCache.getInstance().userData?.id

        CoroutineScope(Dispatchers.Default).launch {
            val challengeStore = ChallengeStore.getInstance()
            // Only ongoing challenges that the user has joined are searched. A challenge that is
            // missing, ended or not joined leaves challenge null, and the work then stops silently
            // at the guard below.
            val challenge = challengeStore.getJoinedChallenges(ChallengeStatusFilter.ON_GOING_ONLY)
                .firstOrNull { it.isJoined && it.challenge.id == challengeId }?.challenge

            // Smallest goal above the achieved milestone, if there is one
            val nextMilestone = challenge?.goals?.keys?.map { it.toInt() }
                ?.sorted()
                ?.firstOrNull { it > achievedMilestone.toInt() }

            if (challenge == null || currentUserId == null || activity == null) {
                return@launch
            }

            // Example: goal keys "5", "10", "20" with achievedMilestone "10" sort to 5, 10, 20 and
            // yield 20, so the goal is raised. With "20" no key is larger, nextMilestone is null
            // and the challenge is treated as completed. A key or milestone that is not an integer
            // throws NumberFormatException inside the coroutine before the guard is reached.
            if (nextMilestone == null) {
                // The last goal has been reached, so the challenge is marked achieved and the user
                // goes to their profile achievements instead of the challenge summary.
                ChallengeProgressManager.markChallengeGoalAchieved(challenge, currentUserId)
                openProfileAchievements()

                return@launch
            }

            // The new goal is stored before the analytics event. previous_goal comes from
            // challenge.goal on the object loaded earlier, so it still holds the old value.
            ChallengeProgressManager.setChallengeGoal(challengeId, currentUserId, nextMilestone.toDouble())
            SegmentAnalyticsEvent.ChallengeGoalUpdated.trackEvent(
                mapOf(
                    "new_goal" to nextMilestone,
                    "previous_goal" to challenge.goal,
                    "challenge_id" to challengeId
                )
            )
            // The achievement is saved for the milestone just passed, after the goal has already
            // moved to nextMilestone.
            ChallengeProgressManager.saveChallengeGoalAchievement(challenge, currentUserId)

            val tabIntent = TabActivity.createTabIntent(activity, TabFragment.SOCIAL, SocialFeedFragment.SocialTab.CHALLENGES)
            val summaryIntent = ChallengeSummaryActivity.createIntent(activity, challengeId)
            // Both screens are started in this order, so the summary lands on top of the social
            // tab opened at its challenges list, and back from the summary returns to that list.
            activity.startActivity(tabIntent)
            activity.startActivity(summaryIntent)
        }
    }

    @ReactMethod
    fun openTrimTrail(trainingId: String) {
        // Unlike the intent-first methods, this one returns before building anything when no
        // activity is showing.
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(TrimTrailActivity.createIntent(activity, trainingId))
    }

    @ReactMethod
    fun openCommentSocial(map: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, CommentSocialActivity::class.java)
        // The whole JS map travels as one nested Bundle under postContentMap, and the comment
        // screen has to read it from that single key.
        intent.putExtra("postContentMap", Arguments.toBundle(map))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openNotifications() {
        val intent = Intent(reactContext.currentActivity, NotificationActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openEditGroupPost(groupId: String, map: ReadableMap?) {
        val activity = reactContext.currentActivity ?: return
        // A null map is passed through to the factory unchanged, together with the group id.
        activity.startActivity(EditGroupPostActivity.createIntent(activity, map, groupId))
    }

    @ReactMethod
    fun openUserProfile(userId: String) {
        val activity = reactContext.currentActivity ?: return
        val intent =
            UserProfileReactActivity.createIntent(activity, userId)

        // The id is added under the userID key after the factory has built the intent, so the
        // profile screen can read it from that key as well.
        intent.putExtra("userID", userId)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openEditCalendarItem(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, CalendarEditItem::class.java).apply {
            // All calendar parameters are nested under the single params key, the same convention
            // used by the other calendar screens in this module.
            putExtra("params", Arguments.toBundle(params))
        }
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openUserTrainingHistories(profileId: String, fullName: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(
            UserTrainingHistoriesActivity.createIntent(activity, profileId, fullName),
        )
    }

    @ReactMethod
    fun openEditUser() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(Intent(activity, EditUserActivity::class.java))
    }

    @ReactMethod
    fun openWelcomeNotification() {
        val activity = reactContext.currentActivity ?: return
        val intent = Intent(activity, WelcomeNotification::class.java)

        activity.startActivity(intent)
    }

    @ReactMethod
    fun openEmailOptIn() {
        val activity = reactContext.currentActivity ?: return
        val intent = EmailOptInActivity.createIntent(activity)

        activity.startActivity(intent)
        // When the opt-in is reached from the intro or premium onboarding screen, that screen is
        // finished so back does not return into the onboarding flow.
        if (activity is SimpleIntroActivity || activity is PremiumOnboardingPopup) {
            activity.finish()
        }
    }

    @ReactMethod
    fun openFileWithViewer(url: String, fileName: String) {
        // The extension is taken from the URL text and mapped to a MIME type. An unknown or
        // missing extension leaves mime null, and the intent then carries only the URI for the
        // system to match against.
        val ext = MimeTypeMap.getFileExtensionFromUrl(url)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), mime)
        }
        // Only a missing viewer app is caught. It is reported with the file name and URL as a
        // non-fatal error, and the user gets no message.
        try {
            reactContext.currentActivity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.recordNonFatal(
                Throwable("Failed to open file", e),
                mapOf(
                    "fileName" to fileName,
                    "url" to url,
                ),
            )
        }
    }

    @ReactMethod
    fun openFilterTrails(map: ReadableMap?) {
        val activity = reactContext.currentActivity ?: return
        // A null map yields a null selection, which the filter screen receives as "nothing
        // preselected".
        val selected = map?.let { Arguments.toBundle(it) }
        activity.startActivity(FilterTrailsActivity.createIntent(activity, selected))
    }

    @ReactMethod
    fun openCalendarItemTypeSelector() {
        val intent = Intent(reactContext.currentActivity, CalendarItemTypeSelector::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openFindFriends() {
        // The analytics event is sent even when no activity is showing and nothing is opened.
        SegmentAnalyticsEvent.FindFriendsStarted.trackEvent()

        val intent = Intent(reactContext.currentActivity, FindFriendsActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openCalendarMonthlyOverview(params: ReadableMap) {
        val intent =
            Intent(reactContext.currentActivity, CalendarMonthlyOverviewActivity::class.java)
        intent.putExtra("params", Arguments.toBundle(params))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openFindGroups() {
        val intent = Intent(reactContext.currentActivity, FindGroupsActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openLikeList(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, LikeList::class.java)

        // Each optional key is copied only when present. For example, {type: "like"} without
        // postId produces an intent carrying only type.
        if (params.hasKey("type")) {
            intent.putExtra("type", params.getString("type"))
        }

        // postId and ownerId are copied only as a pair, so a map that has postId but no ownerId
        // adds neither extra.
        if (params.hasKey("postId") && params.hasKey("ownerId")) {
            intent.putExtra("postId", params.getString("postId"))
            intent.putExtra("ownerId", params.getString("ownerId"))
        }

        if (params.hasKey("reactions")) {
            // The reactions map is nested as its own Bundle under reactions rather than flattened
            // into the intent.
            intent.putExtra("reactions", Arguments.toBundle(params.getMap("reactions")))
        }

        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openFindStables() {
        val intent = Intent(reactContext.currentActivity, StableFindActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openSelectMedical(medicalType: String?, promise: Promise?) {
        val intent = Intent(reactContext.currentActivity, SelectMedical::class.java)
        // medicalType may be null, and the selector then receives a null extra under that key.
        intent.putExtra("medicalType", medicalType)
        reactContext.currentActivity?.startActivity(intent)
        // The promise is stored after the screen is started, through the same slot the training
        // picker uses.
        ReactCommunicator.pendingSelectPromise = promise
    }

    @ReactMethod
    fun openFriendsList(userId: String) {
        val activity = reactContext.currentActivity ?: return
        val intent = Intent(activity, FriendsListActivity::class.java)

        // friendID is left out when the list belongs to the signed-in user, so its absence tells
        // the friends screen that this is the user's own list.
        if (userId != AppUtils.getCurrentUserId()) {
            intent.putExtra("friendID", userId)
        }
        activity.startActivity(intent)
    }

    @ReactMethod
    fun openSelectTraining(map: ReadableMap, hidePlannedTrainings: Boolean, promise: Promise?) {
        val intent = Intent(reactContext.currentActivity, SelectTraining::class.java)

        // The JS map is rebuilt rather than passed through: trainingTypes is renamed to selected
        // and each entry is turned into a string. JS numbers arrive as Double, so 3 becomes "3.0",
        // while strings pass through unchanged.
        val selectTrainingMap = Arguments.createMap().apply {
            val trainingTypesArray = Arguments.createArray()
            // The !! means a map without trainingTypes throws NullPointerException before any
            // screen starts.
            map.getArray("trainingTypes")!!.toArrayList().forEach {
                trainingTypesArray.pushString(it.toString())
            }

            putArray("selected", trainingTypesArray)
            putString("id", map.getString("id"))
            putMap("horses", map.getMap("horses"))
            putString("note", map.getString("note"))
        }
        intent.putExtra("bundle", Arguments.toBundle(selectTrainingMap))
        intent.putExtra("hide_planned_trainings", hidePlannedTrainings)
        val currentActivity = reactContext.currentActivity

        // The after-training screen launches the picker itself and keeps the promise. From any
        // other screen the picker is started here, and the promise waits in the shared
        // pendingSelectPromise slot, where it replaces any promise stored earlier.
        if (currentActivity is ReactAfterTrainingActivity) {
            currentActivity.startSelectTraining(promise, intent)
        } else {
            currentActivity?.startActivity(intent)
            ReactCommunicator.pendingSelectPromise = promise

        }
    }

    @ReactMethod
    fun openFullscreenMedia(uri: String, videoOrPic: Boolean) {
        val intent = Intent(reactContext.currentActivity, FullscreenVideoImageActivity::class.java)
        // The boolean is passed unchanged, and the fullscreen screen decides from it whether to
        // treat uri as a video or a picture.
        intent.putExtra("uri", uri)
        intent.putExtra("videoOrPic", videoOrPic)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun setChallengeSummaryTitle(title: String) {
        // The title is applied only while the challenge summary is the showing screen; from any
        // other screen the call is ignored.
        val activity = reactContext.currentActivity as? ChallengeSummaryActivity ?: return
        activity.showTitle(title)
    }

    @ReactMethod
    fun openGoalSettings(challengeId: String) {
        val activity = reactContext.currentActivity ?: return
        val goalSettingsIntent = GoalSettingsActivity.createIntent(activity, challengeId)

        activity.startActivity(goalSettingsIntent)
    }

    @ReactMethod
    fun openHuaweiStartupSettings() {
        val activity = reactContext.currentActivity

        val intent = Intent()
        // An explicit component names one settings screen of a system app, so no intent resolution
        // takes place. The current activity is finished right after the launch.
        intent.component = ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
        )
        activity?.startActivity(intent)
        activity?.finish()
    }

    @ReactMethod
    fun openGoals() {
        val intent = Intent(reactContext.currentActivity, GoalsActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @Throws(IOException::class)
    @ReactMethod
    fun saveTrainingAndOpenPicker(
        trainingTypeIds: ReadableArray,
        name: String?,
        horseId: String?,
        note: String?,
        dateTime: String?,
        trainingImages: ReadableArray?,
        calendarRecurringId: String?,
        flag: Boolean?,
    ) {
        // This method requires a showing activity: with none, the !! throws NullPointerException
        // before any work starts.
        val activity = reactContext.currentActivity!!
        // The active horse is resolved in the background while the tab screen is started below,
        // without waiting for the result. ActiveHorseHandler is updated on the UI thread whenever
        // the fetch finishes.
        CoroutineScope(Dispatchers.Default).launch {
            // A horse id equal to the signed-in user's id is rejected. The active horse is
            // cleared, the case is reported, and no fetch is made.
            if (horseId == AppUtils.getCurrentUserId()) {
                activity.runOnUiThread { ActiveHorseHandler.setActiveHorse(null) }
                CrashReporter.recordNonFatal(Throwable("User was horse"))
                return@launch
            }
            // A null horseId skips the fetch, and the active horse is then set to null.
            val horse =
                horseId?.let { TrainingSync2().fetchHorse(it) }
            activity.runOnUiThread {
                ActiveHorseHandler.setActiveHorse(
                    horse,
                )
            }
        }
        // With test training enabled, the recorded velocity and motion files are loaded before the
        // training tab starts, so the mock playback has data from the beginning.
        if (MockSettings.useTestTraining) {
            MockPlayback.loadData(
                MockSettings.filenameVelocity,
                MockSettings.filenameMotion,
            )
        }
        // The training tab is always opened on the UI thread, independent of how the horse lookup
        // above turns out.
        activity.runOnUiThread {
            startTabWithTrainingTypes(
                trainingTypeIds,
                trainingImages,
                activity,
                horseId,
                name,
                note,
                dateTime,
                calendarRecurringId,
                flag,
            )
        }
    }

    /**
     * The helpers keep no state; they only convert arguments or forward a promise to the matching
     * screen.
     */
    companion object {
        private fun startTabWithTrainingTypes(
            trainingTypeIds: ReadableArray,
            trainingImages: ReadableArray?,
            activity: android.app.Activity,
            horseId: String?,
            name: String?,
            note: String?,
            dateTime: String?,
            calendarRecurringId: String?,
            flag: Boolean?,
        ) {
            // The training type ids are converted to an ArrayList of strings so they can be stored
            // in the intent; JS numbers become their Double text.
            val trainingTypes = ArrayList(
                trainingTypeIds.toArrayList()
                    .map {
                        it.toString()
                    },
            )
            // A null image array becomes an empty list, so the training intent always receives a
            // non-null list.
            val images = ArrayList(
                trainingImages?.toArrayList()?.map { it.toString() }
                    ?: emptyList(),
            )

            activity.startActivity(
                TabActivity.createTrainingIntent(
                    activity,
                    horseId,
                    trainingTypes,
                    name,
                    note,
                    dateTime,
                    images,
                    calendarRecurringId,
                    flag,
                ),
            )
        }

        /**
         * The cast throws ClassCastException unless the activity is a CalendarEditItem, so callers
         * have to check the type first, as resolveTrainingEdit does. The promise resolves once,
         * with the profile map, when the picker reports a choice.
         */
        private fun editCalendarItemAndResolve(
            activity: android.app.Activity,
            first: String?,
            second: String?,
            promise: Promise,
        ) {
            (activity as CalendarEditItem).showUserPicker(first, second) { profile ->
                promise.resolve(ReactCommunicator.toProfileMap(profile))
            }
        }

        /**
         * Same contract as the calendar variant, except that the cast requires a
         * ReactAfterTrainingActivity and the profile picker is that screen's own.
         */
        private fun resolveAfterTrainingAndOpen(
            activity: android.app.Activity,
            first: String?,
            second: String?,
            promise: Promise,
        ) {
            (activity as ReactAfterTrainingActivity).showProfilePicker(first, second) { profile ->
                promise.resolve(ReactCommunicator.toProfileMap(profile))
            }
        }

        /**
         * The callers run this on the UI thread because changing the fragment's tab touches views.
         */
        private fun selectChallengesTab(fragment: SocialFeedFragment) {
            fragment.selectTab(SocialFeedFragment.SocialTab.CHALLENGES)
        }
    }

    @ReactMethod
    fun openGroup(groupId: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(GroupActivity.createIntent(activity, groupId))
    }

    @ReactMethod
    fun openStableChat(stableId: String, stableName: String) {
        val activity = reactContext.currentActivity ?: return
        val intent = Intent(activity, ChatActivity::class.java).apply {
            putExtra("stableID", stableId)
            putExtra("activityTitle", stableName)
        }
        activity.startActivity(intent)
    }

    @ReactMethod
    fun openGroupInvite(groupId: String, inviteLink: String, groupName: String, forResult: Boolean) {
        val activity = reactContext.currentActivity ?: return
        val intent = GroupInviteActivity.createIntent(activity, groupId, inviteLink, groupName, forResult)
        // With forResult the invite screen's result goes back to the current activity's
        // onActivityResult under request code 20407; without it, nothing is returned.
        if (forResult) {
            activity.startActivityForResult(intent, 20407)
        } else {
            activity.startActivity(intent)
        }
    }

    @ReactMethod
    fun openGroupMembers(groupId: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(GroupMemberListActivity.createIntent(activity, groupId))
    }

    @ReactMethod
    fun openGroupsTab() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(TabActivity.createTabIntent(activity, TabFragment.SOCIAL, SocialFeedFragment.SocialTab.GROUPS))
    }

    @ReactMethod
    fun openHorseChat(horseId: String) {
        val activity = reactContext.currentActivity ?: return
        val intent = Intent(activity, ChatActivity::class.java).apply {
            putExtra("horseID", horseId)
        }

        // The horse's name is fetched off the main thread to use as the chat title, and the chat
        // is then started back on the UI thread.
        CoroutineScope(Dispatchers.Default).launch {
            val horse = TrainingSync2().fetchHorse(horseId)
            // When the horse cannot be fetched, the title extra is null.
            intent.putExtra("activityTitle", horse?.name)
            activity.runOnUiThread { activity.startActivity(intent) }
        }
    }

    @ReactMethod
    fun openHorseProfile(horseData: ReadableMap) {
        // A map without an id opens nothing. ownerId is optional and is passed as null when it is
        // missing.
        val id = horseData.getString("id") ?: return
        val ownerId = horseData.getString("ownerId")
        val activity = reactContext.currentActivity ?: return

        activity.startActivity(HorseProfileActivity.createIntent(activity, id, ownerId))
    }


    @ReactMethod
    fun openRecords(map: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, RecordsActivity::class.java)
        intent.putExtra("horseID", map.getString("id"))
        intent.putExtra("horseName", map.getString("name"))
        // The records screen replaces the caller: the caller is finished right after the start, so
        // back skips it.
        reactContext?.currentActivity?.startActivity(intent)
        reactContext?.currentActivity?.finish()
    }

    @ReactMethod
    fun openLinkTrail(trainingId: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(LinkTrailActivity.newIntent(activity, trainingId))
    }

    @ReactMethod
    fun openLiveTracking(map: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, LiveTrackingActivity::class.java)
        // The map is nested under postContentMap, the same key the comment screen uses.
        intent.putExtra("postContentMap", Arguments.toBundle(map))
        reactContext?.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun refreshSocialFeed(promise: Promise) {
        val activity = reactContext.currentActivity
        // The call acts only when the tab screen is showing with the start-training fragment in
        // front. That fragment receives the promise through openLiveTrackingSettings; in every
        // other case the promise is neither resolved nor rejected.
        if (activity is TabActivity) {
            val activityFragment = activity.currentFragment
            if (activityFragment != null) {
                if (activityFragment is StartTrainingFragment) {
                    activityFragment.openLiveTrackingSettings(promise)
                }
            }
        }
    }

    @ReactMethod
    fun openMapLocation(d1: Double, d2: Double) {
        // The geo URI keeps a 0,0 center and puts the coordinates in the query. For example, d1
        // 59.3 and d2 18.1 give "geo:0,0?q=59.3,18.1", which is limited to the maps app package.
        val gmmIntentUri = Uri.parse("geo:0,0?q=${d1},${d2}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
            setPackage("com.google.android.apps.maps")
        }
        val packageManager = App.getInstance().packageManager
        // When no installed activity handles the package-limited intent, the same coordinates open
        // as a web map search in a browser.
        if (mapIntent.resolveActivity(packageManager) != null) {
            reactContext.currentActivity?.startActivity(mapIntent)
        } else {
            val browserUri =
                Uri.parse("https://www.google.com/maps/search/?api=1&query=${d1},${d2}")
            val browserIntent = Intent(Intent.ACTION_VIEW, browserUri)
            reactContext.currentActivity?.startActivity(browserIntent)
        }
    }

    @ReactMethod
    fun openMonthlyRecap(isoStringDate: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(MonthlyRecap.createIntent(activity, isoStringDate))
    }

    @ReactMethod
    fun openPremiumOnboarding() {
        val activity = reactContext.currentActivity ?: return
        // The onboarding popup replaces the current screen, which is finished right after the
        // start.
        activity.startActivity(PremiumOnboardingPopup.createIntent(activity, true))
        activity.finish()
    }

    @ReactMethod
    fun openPremiumRewardDetails(rewardId: String, brandName: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(
            PremiumRewardDetails.createIntent(activity, rewardId, brandName),
        )
    }

    @ReactMethod
    fun openAddManualTraining(
        plannedTrainingId: String?,
        horseId: String?,
        note: String?,
        dateTime: String?,
        trainingTypeIds: ReadableArray,
        calendarRecurringId: String?,
        trainingImages: ReadableArray?,
        callback: Callback,
    ) {
        // The callback is stored in ReactCommunicator before launch, and it replaces any callback
        // stored earlier. A React Native callback can be invoked only once.
        ReactCommunicator.manualTrainingCallback = callback

        val intent =
            Intent(reactContext.currentActivity, AddManualTrainingActivity::class.java).apply {
                // Every argument is packed into one nested map under bundle. Training type ids
                // become strings the same way as in saveTrainingAndOpenPicker.
                putExtra(
                    "bundle",
                    Arguments.toBundle(
                        Arguments.createMap().apply {
                            val trainingTypeIdsArray = Arguments.createArray().apply {
                                trainingTypeIds.toArrayList().forEach {
                                    pushString(it.toString())
                                }
                            }

                            putString("plannedTrainingId", plannedTrainingId)
                            putArray("trainingTypeIds", trainingTypeIdsArray)
                            putString("horseId", horseId)
                            putString("note", note)
                            putString("dateTime", dateTime)
                            putString("calendarRecurringId", calendarRecurringId)

                            // The trainingImages key is present only when images were given, so
                            // the screen can tell "no images" from "empty list".
                            if (trainingImages != null) {
                                val imageArray = Arguments.createArray().apply {
                                    trainingImages.toArrayList().forEach {
                                        pushString(it.toString())
                                    }
                                }
                                putArray("trainingImages", imageArray)
                            }
                        },
                    ),
                )
            }
        // The result comes back to the current activity's onActivityResult under request code
        // 20456.
        reactContext.currentActivity?.startActivityForResult(
            intent,
            20456,
        )
    }

    @ReactMethod
    fun openPremiumRewards(source: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(
            PremiumRewardList.createIntent(activity, source),
        )
    }

    @ReactMethod
    fun resolveTrainingEdit(first: String?, second: String?, promise: Promise) {
        val activity = reactContext.currentActivity ?: return

        // The helper receives second as its first argument and first as its second, and it runs on
        // the UI thread because it opens a picker on the screen. From any other screen the promise
        // is never settled.
        if (activity is CalendarEditItem) {
            activity.runOnUiThread { editCalendarItemAndResolve(activity, second, first, promise) }
        }

        if (activity is ReactAfterTrainingActivity) {
            activity.runOnUiThread {
                resolveAfterTrainingAndOpen(activity, second, first, promise)
            }
        }
    }

    @ReactMethod
    fun openProfileAchievements() {
        // Without cached user data nothing opens. The cached achievements are converted into a
        // Bundle for the achievements screen.
        val data = DataCache.getInstance().userData ?: return
        val activity = reactContext.currentActivity ?: return
        val tabsIntent = TabActivity.createTabIntent(activity, TabFragment.PROFILE)
        val achievementsIntent = AchievementsReactActivity.createIntent(
            activity,
            BundleUtils.toBundle(data.achievements)
        )
        // Both screens are started in order, so achievements sits on top of the profile tab and
        // back from it lands on the profile.
        activity.startActivity(tabsIntent)
        activity.startActivity(achievementsIntent)
    }

    @ReactMethod
    fun openQrScan() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(Intent(activity, QRCodeScanActivity::class.java))
    }

    @ReactMethod
    fun openReferralsShare(source: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(ReferralsShareActivity.createIntent(activity, source))
    }

    @ReactMethod
    fun shareGpxFile(data: String, subject: String?, analyticsParams: HashMap<String, Any?>) {
        val context = reactContext

        // The export always goes to the same file in the app's external files directory under
        // file, so each share replaces the previous export.
        val directory = context.getExternalFilesDir("file")
        val filename = "GPXExport.gpx"
        val file = File(directory, filename)
        // Any earlier export is deleted first; writeText below would overwrite it in any case.
        if (file.exists()) {
            file.delete()
        }

        file.writeText(data)

        // Sharing goes through a content URI from FileProvider. The authority must match a
        // provider declared by the app, and a file outside its configured paths makes
        // getUriForFile throw IllegalArgumentException.
        val exportUri = FileProvider.getUriForFile(
            context,
            "horse.schvung.equilab.fileprovider" + "",
            file,
        )

        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/xml")
        intent.putExtra(Intent.EXTRA_STREAM, exportUri)
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // An empty text extra is sent along with the attachment, and the subject is added only
        // when one was given.
        intent.putExtra(Intent.EXTRA_TEXT, "")

        val sender: IntentSender
        // The broadcast receiver gets the analytics parameters, so it can report them once the
        // user has picked a share target.
        val receiverIntent =
            Intent(context, ReactCommunicator.GPXSavingResultReceiver::class.java).apply {
                putExtra("analyticsParams", analyticsParams)
            }
        // From Android 12 on, a PendingIntent must state its mutability. It is mutable here
        // because the chooser adds the chosen component to the broadcast intent before sending it.
        val mutabilityFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and its
        // extras are replaced with the newest analyticsParams on each share.
        sender = PendingIntent.getBroadcast(context, 0, receiverIntent, mutabilityFlag).intentSender

        // Passing the IntentSender makes the chooser notify GPXSavingResultReceiver about which
        // target the user picked.
        val finalIntent =
            Intent.createChooser(intent, context.getString(R.string.general_share), sender)
        // The chooser is started from the application context, not an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(finalIntent)
    }

    @ReactMethod
    fun openCalendarSelectDate(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, CalendarSelectDate::class.java)
        intent.putExtra("params", Arguments.toBundle(params))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openInterruptTraining(screen: String) {
        // The intent is built from the application context, the interrupt screen is started, and
        // the caller is finished so back does not return to it.
        val intent = InterruptTrainingActivity.newIntent(reactContext, screen)
        reactContext.currentActivity?.startActivity(intent)
        reactContext.currentActivity?.finish()
    }

    @ReactMethod
    fun openSelectFriend(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, SelectFriendActivity::class.java)
        intent.putExtra("params", Arguments.toBundle(params))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openAchievementDetails(achievementId: String, source: String?) {
        val activity = reactContext.currentActivity ?: return
        // fromAchievements is true when details are opened from the achievements list or from a
        // tab screen, and false from anywhere else.
        val fromAchievements = activity is AchievementsReactActivity || activity is TabActivity

        activity.startActivity(
            AchievementDetailsActivity.createIntent(
                activity,
                achievementId,
                fromAchievements
            )
        )
    }

    @ReactMethod
    fun updateGroupLocation(map: ReadableMap?) {
        // A null map passes null for both coordinates, which leaves the picker without a starting
        // position.
        val d1 = map?.getDouble("latitude")
        val d2 = map?.getDouble("longitude")
        val activity = reactContext.currentActivity
        (activity as? EditGroupActivity)?.openLocationPicker(d1, d2)
    }

    // The group's type and picture are chosen natively like its place; only EditGroupActivity receives them.
    @ReactMethod
    fun updateGroupType(type: String?) {
        (reactContext.currentActivity as? EditGroupActivity)?.openGroupTypeSelector(type)
    }

    @ReactMethod
    fun updateGroupPicture() {
        // Only the group editor can open this picker, and it does so on the UI thread because
        // opening it touches the screen.
        val activity = reactContext.currentActivity as? EditGroupActivity ?: return
        activity.runOnUiThread { activity.openImagePicker() }
    }

    /** Screens that keep a promise for a picture (PromiseSession) get it from their picker sheet. */
    @ReactMethod
    fun pickImage(promise: Promise) {
        val activity = reactContext.currentActivity ?: return
        // When the current screen is not a PromiseSession, the method returns and the promise is
        // never settled.
        val session = activity as? PromiseSession ?: return
        activity.runOnUiThread { PromiseSession.PromiseSessionDefaults.start(session, promise) }
    }

    @ReactMethod
    fun openAchievementDetailsByIndex(achievementId: String, index: Int, source: String?) {
        val activity = reactContext.currentActivity ?: return
        val fromAchievements = activity is AchievementsReactActivity || activity is TabActivity

        activity.startActivity(
            AchievementDetailsActivity.createIntent(
                activity,
                achievementId,
                fromAchievements,
                index,
                source
            )
        )
    }

    @ReactMethod
    fun openSelectPeriod() {
        val intent = Intent(reactContext.currentActivity, SelectPeriodActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openAchievements(achievedAchievements: ReadableMap, profileUserId: String) {
        val activity = reactContext.currentActivity ?: return
        // When the conversion yields no bundle, an empty Bundle is used, so the screen always gets
        // a non-null argument.
        val args = Arguments.toBundle(achievedAchievements) ?: Bundle()
        activity.startActivity(AchievementsReactActivity.createIntent(activity, args, profileUserId))
    }

    @ReactMethod
    fun openShareImages(trainingId: String, horseId: String?, gaitlessFlags: ReadableArray?, source: String) {
        // The flags are passed as a list, or as null when none were given. Numbers arrive as
        // Double values.
        val flagList = gaitlessFlags?.toArrayList()
        val intent = Intent(reactContext.currentActivity, ImagesActivity::class.java)
        intent.putExtra("isShare", true)
        intent.putExtra("trainingId", trainingId)
        intent.putExtra("horseId", horseId)
        intent.putExtra("gaitlessFlags", flagList)
        intent.putExtra("source", source)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openEditHorse() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(EditHorseActivity.createIntent(activity))
    }

    @ReactMethod
    fun openSelectHorses(stableId: String, stableName: String, flag: Boolean) {
        val activity = reactContext.currentActivity ?: return
        // Only the stable id reaches the screen; the name and the flag are not forwarded.
        activity.startActivity(SelectHorsesActivity.createIntent(activity, stableId))
    }

    @ReactMethod
    fun openCalendarAddItem(map: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, CalendarAddItem::class.java)
        intent.putExtra("params", Arguments.toBundle(map))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openSimpleIntro() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(SimpleIntroActivity.createIntent(activity))
        // When called from the welcome screen, that screen is finished so the simple intro
        // replaces it.
        if (activity is IntroWelcomeActivity) {
            activity.finish()
        }
    }

    @ReactMethod
    fun openManualTraining(map: ReadableMap?) {
        val activity = reactContext.currentActivity ?: return
        // The feature flag decides which manual training screen opens. The new screen gets the
        // whole map as a Bundle.
        val intent = if (FeatureFlag.MANUAL_TRAINING_REFACTOR.enabled()) {
            ManualTrainingReactActivity.createIntent(activity, Arguments.toBundle(map))
        } else {
            // The older screen gets the map under bundle only when one was given, and otherwise
            // starts without that extra.
            Intent(reactContext, AddManualTrainingActivity::class.java).apply {
                if (map != null) {
                    putExtra("bundle", Arguments.toBundle(map))
                }
            }
        }
        activity.startActivity(intent)
    }

    @ReactMethod
    fun openStableProfile(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, StableProfileActivity::class.java).apply {
            // The params keys become top-level extras, not a nested bundle as in the other profile
            // screens.
            Arguments.toBundle(params)?.let { bundle ->
                putExtras(bundle)
            }
        }

        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openAddPost() {
        val intent = Intent(reactContext.currentActivity, AddPostReactActivity::class.java)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openStartTab() {
        // The intent comes from the application context, yet it is started from the current
        // activity, and only when one is showing.
        val intent = TabActivity.createTabIntent(reactContext, TabFragment.START)
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openEditGroup() {
        val intent = EditGroupActivity.createIntent(reactContext.currentActivity)
        // The editor's result returns to the current activity's onActivityResult under request
        // code 20402.
        reactContext.currentActivity?.startActivityForResult(intent, 20402)
    }

    @ReactMethod
    fun passParamsToActivity(params: ReadableMap) {
        val toolbarActivity = reactContext.currentActivity
        if (toolbarActivity != null) {
            if (toolbarActivity is ReactToolbarActivity) {
                // Parameters reach only screens that extend ReactToolbarActivity; from any other
                // screen they are dropped.
                toolbarActivity.passParams(toolbarActivity, Arguments.toBundle(params))
            }
        }
    }

    @ReactMethod
    fun openEditTrail(trainingId: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(EditTrail.createIntent(activity, trainingId))
    }

    @ReactMethod
    fun openTimelineGroupDetails(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, TimelineGroupDetailsActivity::class.java)
        intent.putExtra("params", Arguments.toBundle(params))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun resolveSocialFragment(promise: Promise) {
        val activity = reactContext.currentActivity as? TabActivity ?: return
        val activityFragment = activity.currentFragment ?: return
        // The promise goes to openAudioCoachSettings only when the start-training fragment is in
        // front. From any other tab or screen the promise is never settled.
        if (activityFragment is StartTrainingFragment) {
            activityFragment.openAudioCoachSettings(promise)
        }
    }

    @ReactMethod
    fun openTrailDetails(trailId: String, ownerId: String, trainingId: String, source: String?) {
        val activity = reactContext.currentActivity ?: return
        // A given source wins over everything. Otherwise it is derived from the caller: a tab
        // screen showing the start tab gives "trackMap", the trail list gives "trailList", the
        // training summary "linkedActivity" and notifications "notification". Any other tab or
        // screen gives null.
        val entryPoint = source ?: when (activity) {
            is TabActivity -> {
                if (activity.selectedItemId == TabFragment.START.barItemViewId) {
                    "trackMap"
                } else {
                    null
                }
            }

            is TrailListActivity -> {
                "trailList"
            }

            is TrainingSummaryActivity -> {
                "linkedActivity"
            }

            is NotificationActivity -> {
                "notification"
            }

            else -> {
                null
            }
        }
        activity.startActivity(TrailDetails.createIntent(activity, trailId, ownerId, trainingId, entryPoint))
    }

    @ReactMethod
    fun openLanneTroSettings() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(Intent(activity, LanneTroSettingsActivity::class.java))
    }

    @ReactMethod
    fun openTrailInvite(trailId: String, userId: String, userName: String, inviteLink: String) {
        reactContext.currentActivity?.startActivity(
            TrailInviteActivity.createIntent(reactContext, trailId, userId, userName, inviteLink),
        )
    }

    @ReactMethod
    fun openSubscriptionPurchase(
        subscriptionReason: String,
        map: ReadableMap?,
        promise: Promise?,
    ) {
        // An unknown reason is still tracked and launched, as SubscriptionReason.Unknown, after
        // being reported as a severe non-fatal error.
        val reason =
            SubscriptionReason.findById(subscriptionReason) ?: SubscriptionReason.Unknown

        if (reason == SubscriptionReason.Unknown) {
            CrashReporter.recordSevereNonFatal(
                Throwable("[!] Invalid reason to open buy screen"),
                mapOf("reason" to subscriptionReason),
            )
        }
        // The extra attributes from JS override the reason when keys clash. For example, {reason:
        // "x"} merged after reason "feed" reports "x", because the right-hand map wins in Kotlin's
        // plus.
        val attrs = map?.toHashMap()?.toMap() ?: mapOf()
        val eventAttrs = mapOf("reason" to subscriptionReason) + attrs
        SegmentAnalyticsEvent.SubscriptionPromotionShown.trackEvent(eventAttrs)
        // No ReadableMap is forwarded; the attributes travel as map1, so the purchase screen gets
        // a null bundle from this path.
        launchSubscriptionScreen(null, attrs, subscriptionReason, promise)
    }

    @ReactMethod
    fun openTrailList() {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(TrailListActivity.createIntent(reactContext))
    }

    @ReactMethod
    fun launchSubscriptionScreen(
        map: ReadableMap?,
        map1: Map<String, Any?>?,
        subscriptionReason: String,
        promise: Promise?,
    ) {
        val activity = reactContext.currentActivity ?: return
        // The promise is kept in ReactCommunicator for the purchase screen to settle. A null
        // promise leaves an earlier stored promise in place.
        if (promise != null) {
            ReactCommunicator.buyScreenPromise = promise
        }
        val bundle = map?.let { Arguments.toBundle(it) }
        var entryPoint: PremiumEntryPoint? = null

        // The entry point follows from the calling screen. A tab screen counts only when showing
        // the social or profile tab; any other tab, or an unlisted screen, gives null.
        if (activity is SimpleIntroActivity) {
            entryPoint = PremiumEntryPoint.OpenedFromIntro
        } else if (activity is LiveTrackingSettingsActivity) {
            entryPoint = PremiumEntryPoint.OpenedFromLiveTracking
        } else if (activity is CalendarSelectDate) {
            entryPoint = PremiumEntryPoint.OpenedFromCalendar
        } else if (activity is TabActivity) {
            val selectedItemId = activity.selectedItemId
            if (selectedItemId == TabFragment.SOCIAL.barItemViewId) {
                entryPoint = PremiumEntryPoint.OpenedFromFeed
            } else if (selectedItemId == TabFragment.PROFILE.barItemViewId) {
                entryPoint = PremiumEntryPoint.OpenedFromUserProfile
            }
        }

        // The current activity is read again at launch; if none is showing by then, the method
        // returns without launching, after any promise has already been stored.
        PremiumNavigator.launch(
            reactContext.currentActivity ?: return,
            SubscriptionReason.findById(subscriptionReason) ?: SubscriptionReason.Unknown,
            entryPoint,
            bundle,
            map1,
        )
    }

    @ReactMethod
    fun openTrailMap(trailId: String, ownerId: String, trainingId: String) {
        val activity = reactContext.currentActivity ?: return
        activity.startActivity(TrailMapActivity.createIntent(activity, trailId, ownerId, trainingId))
    }

    @ReactMethod
    fun openChallengeInvite(challengeId: String, challengeMonth: String) {
        reactContext.currentActivity?.startActivity(
            ChallengeInviteActivity.createIntent(reactContext, challengeId, challengeMonth),
        )
    }

    @ReactMethod
    fun openTrainingDetails(trainingId: String, gaitlessFlags: ReadableArray?) {
        val intent = Intent(reactContext.currentActivity, TrainingDetailsActivity::class.java)
        intent.putExtra("trainingId", trainingId)
        // The flags go in as a list, or as null when none were given, the same way as for the
        // share images screen.
        intent.putExtra("gaitlessFlags", gaitlessFlags?.toArrayList())
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openChallengesTabOrSocial() {
        val activity = reactContext.currentActivity ?: return
        val activityFragment =
            (activity as? TabActivity)?.currentFragment as? SocialFeedFragment
        // When the social feed is already in front, only its tab changes, on the UI thread.
        // Otherwise a social tab screen is started at challenges and the caller is finished.
        if (activityFragment != null) {
            activity.runOnUiThread {
                selectChallengesTab(activityFragment)
            }
            return
        }

        activity.startActivity(
            TabActivity.createTabIntent(activity, TabFragment.SOCIAL, SocialFeedFragment.SocialTab.CHALLENGES),
        )
        activity.finish()
    }

    @ReactMethod
    fun openTrainingMap(params: ReadableMap) {
        val intent = Intent(reactContext.currentActivity, TrainingMapActivity::class.java)
        intent.putExtra("params", Arguments.toBundle(params))
        reactContext.currentActivity?.startActivity(intent)
    }

    @ReactMethod
    fun openTrainingSummary(params: ReadableMap) {
        val activity = reactContext.currentActivity

        // A missing activity is reported before returning, unlike most of the other navigation
        // methods.
        if (activity == null) {
            CrashReporter.recordNonFatal(Throwable("No currentActivity on reactApplicationContext"))
            return
        }

        val intent = TrainingSummaryActivity.newIntent(activity)
        val trainingId = params.getString("trainingId")
        val ownerId = params.getString("ownerId")
        var isManualTraining = false
        // isManualTraining defaults to false. For example, {trainingId: "a"} without the key opens
        // the summary as a non-manual training and reports the missing field with that id.
        if (params.hasKey("isManualTraining") && !params.isNull("isManualTraining")) {
            isManualTraining = params.getBoolean("isManualTraining")
        } else {
            CrashReporter.recordSevereNonFatal(
                Throwable("missing field isManualTraining"),
                mapOf("trainingId" to (trainingId ?: "missing training id")),
            )
        }
        // hasAssets is read without a presence check like the one above, so callers have to always
        // send it.
        val hasAssets = params.getBoolean("hasAssets")

        intent.putExtra("trainingId", trainingId)
        intent.putExtra("ownerId", ownerId)
        intent.putExtra("isManualTraining", isManualTraining)
        intent.putExtra("has_assets", hasAssets)
        // The action bar is turned off only when the summary is opened from the shared feed
        // screen.
        intent.putExtra("actionBarDisabled", reactContext.currentActivity is SharedFeed)

        activity.startActivity(intent)
    }
}
