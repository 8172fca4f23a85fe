/*
 * Maps each notification kind to a string id and derives from it what the app needs for that kind:
 * an analytics event name, an Android channel ID, name and description, an optional expiry, a
 * numeric notification ID and a per-type on/off setting. The id ties these together. getTypeWithId
 * turns an incoming id back into a type, while getChannelID and the preference key used by
 * isEnabled and setEnabled are built from it. The settings live in the "SettingsActivity" shared
 * preferences, which SpeedUnit also reads.
 */
package horse.schvung.equilab.models.enums

import android.app.Activity
import androidx.core.app.NotificationManagerCompat
import horse.schvung.equilab.network.App

/**
 * SocialComment and PostComment both carry the id "postComment", so they share one channel ID and
 * one enabled flag. getTypeWithId("postComment") yields SocialComment because it is declared
 * first.
 */
enum class NotificationType(val id: String) {
    CoRider("newTrainingCorider"),
    SocialComment("postComment"),
    SocialFriendRequest("friendRequest"),
    NearStable("nearStable"),
    WeeklySummary("weeklySummary"),
    PlannedTraining("plannedTraining"),
    FriendRequestAccepted("friendRequestAccepted"),
    PostComment("postComment"),
    FriendRequestApproved("friendRequestApproved"),
    LiveTracking("liveTracking"),
    TrainingDone("trainingDone"),
    HorseChat("horseChat"),
    StableChat("stableChat"),
    PostLike("postLike"),
    CustomFirebase("customFirebase"),
    SaveTrainingReminder("saveTrainingReminder"),
    NoMovementAlarm("noMovementAlarm"),
    MovementResumedAlarm("movementResumedAlarm"),
    SafetyContactNoMovement("safetyContactNoMovement"),
    GroupPostLike("groupPostLike"),
    GroupPostCommented("groupPostComment"),
    GroupPostCreated("groupPost"),
    GroupInvite("groupInvite"),
    ChallengeInvite("challengeInvite"),
    Braze("braze"),
    TrialReminder("trialReminder"),
    TrainingInterruption("trainingInterruption"),
    FriendFirstTraining("friendFirstTraining"),
    TrailInvite("trailInvite");

    /**
     * Analytics event name for a click on this type. Types mapped to an empty string have no event
     * name here, and CustomFirebase and TrainingDone return the same name.
     */
    val analyticsNotification: String
        get() {
            return when (this) {
                CoRider -> "coriderTrainingNotificationClicked"

                SocialComment -> "socialCommentNotificationClicked"

                SocialFriendRequest -> "friendRequestNotificationClicked"

                NearStable -> "nearStableNotificationClicked"

                WeeklySummary -> "weeklySummaryNotificationClicked"

                FriendRequestAccepted -> "friendRequestAcceptedClicked"

                PostComment -> "postCommentClicked"

                FriendRequestApproved -> "friendRequestApprovedClicked"

                LiveTracking -> "liveTrackingStarted"

                CustomFirebase -> "customFirebaseNotificationClicked"
                TrainingDone -> "customFirebaseNotificationClicked"
                PostLike -> ""
                NoMovementAlarm -> ""
                MovementResumedAlarm -> ""
                PlannedTraining -> "plannedTrainingNotificationClicked"
                HorseChat -> "horseChatNotificationClicked"
                StableChat -> "stableChatNotificationClicked"
                SaveTrainingReminder -> "saveTrainingReminderNotificationClicked"
                SafetyContactNoMovement -> "safetyContactNoMovement"
                TrialReminder -> "trialReminder"
                Braze -> ""
                GroupPostCommented -> ""
                GroupPostLike -> ""
                GroupPostCreated -> ""
                GroupInvite -> ""
                ChallengeInvite -> ""
                TrainingInterruption -> "trainingInterruption"
                FriendFirstTraining -> "friendFirstTraining"
                TrailInvite -> ""
            }
        }

    /**
     * User-visible description of the notification channel. CustomFirebase returns an empty one.
     */
    fun getChannelDescription(): String {
            return when (this) {
                CoRider -> "A co-rider completed a training"

                SocialComment -> "A friend commented on your trainings"

                SocialFriendRequest -> "Someone added you as a friend"

                NearStable -> "Reminder to start Equilab when you are close to the stable"

                WeeklySummary -> "Weekly summary of your trainings"

                FriendRequestAccepted -> "You accepted a friend request"

                PostComment -> "Someone commented on one of your posts"

                FriendRequestApproved -> "Someone approved your friend request"

                LiveTracking -> "A friend shares safety tracking of a live training"
                TrainingDone -> "A friend completed a training"
                HorseChat -> "a new message from horse chat"
                StableChat -> "a new message from stable chat"
                PlannedTraining -> "Reminder when you have planned training"
                PostLike -> "A friend liked your post"
                NoMovementAlarm -> "No movement for 300 seconds"
                MovementResumedAlarm -> "Movement resumed"
                SaveTrainingReminder -> "Reminder to save last training"
                CustomFirebase -> ""
                SafetyContactNoMovement -> "Safety contact no movement"
                TrialReminder -> "Trial reminder"
                Braze -> "Braze notification"
                GroupPostCommented -> "Group post commented"
                GroupPostLike -> "Group post liked"
                GroupPostCreated -> "Group post created"
                GroupInvite -> "Group invite"
                ChallengeInvite -> "Challenge invite"
                TrainingInterruption -> "Training interruption"
                FriendFirstTraining -> "Friend first training"
                TrailInvite -> "A friend shared a trail with you"
            }
        }

    /**
     * Prefix and id are joined without a separator, so NearStable gives
     * "horse.schvung.equilabnearStable". Types that share an id therefore share a channel.
     */
    fun getChannelID(): String = "horse.schvung.equilab" + id

    /**
     * Channel name shown in the system notification settings. Each when here has a branch for
     * every constant and no else, so adding a constant needs a new entry in each of them.
     */
    fun getChannelName(): String {
            return when (this) {
                CoRider -> "Co-rider training"

                SocialComment -> "Social feed comments"

                SocialFriendRequest -> "Friend request"

                NearStable -> "Near stable"

                WeeklySummary -> "Weekly summary"

                FriendRequestAccepted -> "Friend Request Accepted"

                PostComment -> "Comment on your post"

                FriendRequestApproved -> "Friend Request Approved"

                LiveTracking -> "Safety tracking"

                CustomFirebase -> "Other"
                HorseChat -> "Horse chat"
                StableChat -> "Stable chat"
                TrainingDone -> "Friends training"

                PlannedTraining -> "Planned training"

                PostLike -> "Post like"
                NoMovementAlarm -> "No movement alarm reminder"
                MovementResumedAlarm -> "Movement resumed alarm"
                SaveTrainingReminder -> "Save training reminder"
                SafetyContactNoMovement -> "Safety contact no movement"
                TrialReminder -> "Trial reminder"
                Braze -> "Braze"
                GroupPostCommented -> "Group post comments"
                GroupPostLike -> "Group post likes"
                GroupPostCreated -> "Group post creation"
                GroupInvite -> "Group invite"
                ChallengeInvite -> "Challenge invite"
                    TrainingInterruption -> "Training Interruption"
                FriendFirstTraining -> "Friend First Training"

                TrailInvite -> "Trail invite"
            }

        }

    // One hour for near-stable reminders, twelve hours for live tracking, no expiry otherwise
    val expiryTimeMillis: Long?
        get() {
            return when (this) {
                // The .toLong() binds only to the last literal, but the product still comes out as
                // a Long: 3,600,000 ms here and 43,200,000 ms for live tracking.
                NearStable -> 1000 * 60 * 60.toLong()
                LiveTracking -> 1000 * 60 * 60 * 12.toLong()

                else -> null
            }
        }

    /**
     * Concatenates a fixed per-type code with the optional grouping key, with a null groupBy
     * counted as empty, and hashes the result with String.hashCode. The same type and groupBy
     * always give the same ID, so HorseChat with "abc" always hashes "1537abc". Different keys for
     * one type usually give different IDs.
     */
    fun getNotificationID(groupBy: String?): Int {
        val id: String = when (this) {
            CoRider -> "1525"
            SocialComment -> "1526"
            SocialFriendRequest -> "1527"
            NearStable -> "1528"
            WeeklySummary -> "1529"
            FriendRequestAccepted -> "1530"
            PostComment -> "1531"
            FriendRequestApproved -> "1532"
            LiveTracking -> "1533"
            CustomFirebase -> "1534"
            TrainingDone -> "1535"
            PlannedTraining -> "1536"
            HorseChat -> "1537"
            StableChat -> "1538"
            PostLike -> "1539"
            SaveTrainingReminder -> "1540"
            NoMovementAlarm -> "1541"
            SafetyContactNoMovement -> "1542"
            MovementResumedAlarm -> "1543"
            Braze -> "1544"
            GroupPostCommented -> "1545"
            GroupPostLike -> "1546"
            GroupPostCreated -> "1547"
            GroupInvite -> "1548"
            ChallengeInvite -> "1549"
            TrialReminder -> "1550"
            TrainingInterruption -> "1551"
            FriendFirstTraining -> "1552"
            TrailInvite -> "1553"
        }

        val definitiveId = (id + (groupBy ?: "")).hashCode()

        return definitiveId
    }

    /**
     * Returns false whenever the app's notifications are turned off at system level, whatever the
     * stored flag says. Otherwise it reads the per-type flag keyed by id, which defaults to true,
     * so a type that was never set counts as on.
     */
    val isEnabled: Boolean
        get() {
            if (!NotificationManagerCompat.from(App.context).areNotificationsEnabled()) {
                return false
            }

            return App.context.getSharedPreferences("SettingsActivity", Activity.MODE_PRIVATE).getBoolean(id, true)
        }

    /**
     * Only FriendRequestAccepted returns false; every other type counts as shown.
     */
    fun shownToUser(): Boolean = this != FriendRequestAccepted

    /**
     * Writes the flag that isEnabled reads, under the same key. apply() saves to disk
     * asynchronously, but later reads through SharedPreferences see the new value at once.
     */
    fun setEnabled(isEnabled: Boolean) {
        App.context.getSharedPreferences("SettingsActivity", Activity.MODE_PRIVATE).edit().putBoolean(id, isEnabled).apply()
    }

    companion object {
        /**
         * Scans in declaration order and returns the first type whose id matches exactly,
         * case-sensitive. An unknown id gives null.
         */
        fun getTypeWithId(id: String): NotificationType? {
            for (type in values()) {
                if (id == type.id) {
                    return type
                }
            }

            return null
        }
    }
}
