/*
 * Lists the app's screens with their analytics display names and records screen views. trackScreen
 * runs on the main dispatcher and drops a repeat that RecentlyTrackedHandler reports. Otherwise it
 * builds a payload from the given map plus the previous screen as referrer, registers the entry,
 * and sends it through AnalyticsInstance. It then stores this screen's name in the
 * "ScreenTracking" shared preferences. That stored name is what previousScreen returns next time,
 * so each screen view is tagged with the screen tracked just before it. trackFromReact resolves
 * names coming from React Native by display name.
 */
package horse.schvung.equilab.network.segmentAnalytics

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import horse.schvung.equilab.network.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.lannetro.CrashReporter

/**
 * Each entry carries the exact name sent to analytics and stored as the previous screen;
 * findByName matches on this string, so changing it changes which React names resolve.
 */
enum class SegmentAnalyticsScreen(private val screenName: String) {
    SignUp("Sign Up"),
    Login("Login"),
    EmailSignUp("Email Sign Up"),
    Onboarding("Onboarding"),
    SimplifiedIntro("Simplified Intro"),
    IntroWelcome("Intro Welcome"),
    TrialReminder("Trial Reminder"),
    Start("Start"),
    Tracking("Tracking"),
    ManualEntry("Manual Entry"),
    SocialFeed("Social Feed"),
    UserTrainings("User Trainings"),
    TrainingSummary("Training Summary"),
    TrainingDetails("Training Details"),
    Calendar("Calendar"),
    UserProfile("User Profile"),
    FindStable("Find Stable"),
    Settings("Settings"),
    Trends("Trends"),
    SubscriptionPromotion("Subscription Promotion"),
    SafetyTracking("Safety Tracking"),
    AudioStats("Audio Stats"),
    AudioCoach("Audio Coach"),
    SelectHorse("Select Horse"),
    SelectTrainingTypes("Select Training Types"),
    TrainingHistory("Training History"),
    EditUser("Edit User"),
    SubscriptionModal("Subscription Modal"),
    RecordPromotion("Record Promotion"),
    HorseRecords("Horse Records"),
    JoinChallenge("Join Challenge"),
    EditGroup("Edit Group"),
    CreateGroup("Create Group"),
    GroupNotificationSettings("Group Notification Settings"),
    SelectGroupType("Select Group Type"),
    GroupProfile("Group Profile"),
    GroupMemberList("Group Member List"),
    EditGroupPost("Edit Group Post"),
    Groups("Groups"),
    ReferralInvite("Referral Invite"),
    Challenges("Challenges"),
    ChallengeSummary("Challenge Summary"),
    ChallengeInvite("Challenge Invite"),
    Celebration("Celebration"),
    GoalSettings("Goal Settings"),
    FindGroups("Find Groups"),
    PremiumOnboardingPopup("Premium Onboarding Popup"),
    TrialReminderNotification("Trial Reminder Notification"),
    WelcomeNotification("Welcome Notification"),
    TrailDetails("Trail Details"),
    CreateTrail("Create Trail"),
    EditTrail("Edit Trail"),
    TrimTrail("Trim Trail"),
    TrailMap("Trail Map"),
    TrailList("Trail List"),
    FilterTrails("Filter Trails"),
    LinkTrail("Link Trail"),
    PremiumRewardList("Premium Reward List"),
    PremiumRewardDetails("Premium Reward Details"),
    ResubscriptionOffer("Resubscription Offer"),
    NewFeatureOnboardingPopup("New Feature Onboarding Popup"),
    EmailOptIn("Email Opt In");

    /**
     * Uses apply(), so previousScreen sees the new value at once while the disk write happens in
     * the background.
     */
    private fun savePreviousScreen() {
        App.getInstance().getSharedPreferences(
            "ScreenTracking",
            Context.MODE_PRIVATE
        ).edit().putString("prevScreen", screenName).apply()
    }

    /**
     * Returns immediately; the work runs in a new coroutine on Dispatchers.Main, so the screen
     * call happens after the caller's current main-thread work.
     */
    fun trackScreen(m: Map<String, Any?>? = null) {
        // Avoid tracking duplicates if triggered multiple times
        CoroutineScope(Dispatchers.Main)
            .launch {
                // Built before the check so that the same entry object is tested for duplicates
                // and, if new, registered with addTracked.
                val segmentAnalyticsEvent = RecentlyTrackedHandler.TrackEntry(
                    screenName,
                    m
                )
                // A duplicate is reported to CrashReporter as a non-fatal error, and nothing is
                // sent or saved, so the stored previous screen stays unchanged.
                if (RecentlyTrackedHandler.isRecentDuplicate(segmentAnalyticsEvent)) {
                    CrashReporter.recordNonFatal(
                        Throwable("Duplicated analytics screen"),
                        mapOf("screen" to screenName)
                    )
                    return@launch
                }
                val payload = buildJsonObject {
                    m?.forEach {
                        // Every value goes through toString(), so numbers and booleans arrive as
                        // strings and a null value becomes the string "null".
                        put(it.key, JsonPrimitive(it.value.toString()))
                    }
                    // previousScreen is read before savePreviousScreen runs below; in the reverse
                    // order the referrer would equal the current screen. The referrer is put after
                    // the map entries, so it replaces any "referrer" key from m, and it is left
                    // out when no screen has been stored yet.
                    previousScreen?.let { put("referrer", it) }
                }
                // The entry is registered before sending, so a repeat trigger checked after this
                // point counts as a duplicate.
                RecentlyTrackedHandler.addTracked(
                    segmentAnalyticsEvent
                )
                AnalyticsInstance.getInstance().screen(
                    screenName,
                    payload
                )
                println("[SegmentAnalyticsScreen] $screenName $m tracked")
                savePreviousScreen()
            }
    }

    companion object {
        /**
         * Matches the display name, not the constant name: "Sign Up" finds SignUp, while "SignUp"
         * returns null.
         */
        fun findByName(id: String): SegmentAnalyticsScreen? {
            return entries.firstOrNull { it.screenName == id }
        }

        /**
         * Read from shared preferences on each access; null until some screen has been tracked.
         */
        val previousScreen: String?
            get() = App.getInstance().getSharedPreferences(
                "ScreenTracking",
                Context.MODE_PRIVATE
            ).getString("prevScreen", null)

        /**
         * Unknown ids are reported to CrashReporter instead of being tracked; a null map tracks
         * the screen with no parameters.
         */
        fun trackFromReact(screenId: String, map: ReadableMap?) {
            val screen = findByName(screenId)
            if (screen != null) {
                screen.trackScreen(map?.toHashMap())
            } else {
                CrashReporter.recordNonFatal(
                    Throwable("Unrecognized screen from react"),
                    mapOf("event" to screenId)
                )
            }
        }
    }
}
