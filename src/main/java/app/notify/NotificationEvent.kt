/*
 * Logs notification events to Firebase Analytics under their string values, and gates the "open
 * within 24h" entries on how recently the matching notification was sent. Calling log() runs
 * checkIfShouldSend, which reads and writes timestamps in the "SettingsActivity" shared
 * preferences. A Sent entry stores the current time, and its OpenWithin24h counterpart is logged
 * only if that time is at most one day old. The companion routes click intents by their
 * "NotificationType" extra and offers a batch call that checks every OpenWithin24h entry. A Sent
 * entry must be logged before its counterpart can pass the check.
 */
package app.notify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import horse.schvung.equilab.network.App
import java.util.Calendar

/**
 * stringValue is the Firebase event name that toString returns, while the constant's name is used
 * as the preference key suffix and as the value matched against the intent extra.
 */
enum class NotificationEvent(private val stringValue: String) {
    coriderTrainingNotificationSent("corider_training_notification_sent"),
    nearStableNotificationSent("near_stable_notificaiton_sent"),
    nearStableNotificationNotSent("near_stable_notification_not_sent"),
    weeklySummaryNotificationSent("weekly_summary_notification_sent"),
    socialCommentNotificationSent("social_comment_notification_sent"),
    friendRequestNotificationSent("friend_request_notification_sent"),
    friendRequestAcceptedSent("friend_request_accepted_sent"),
    postCommentSent("post_comment_sent"),
    friendRequestApprovedSent("friend_request_approved_sent"),
    trainingDoneNotificationSent("training_done_notification_sent"),
    coriderTrainingNotificationClicked("corider_training_notification_clicked"),
    nearStableNotificationClicked("near_stable_notificaiton_clicked"),
    weeklySummaryNotificationClicked("weekly_summary_notification_clicked"),
    socialCommentNotificationClicked("social_comment_notification_clicked"),
    friendRequestNotificationClicked("friend_request_notification_clicked"),
    friendRequestAcceptedClicked("friend_request_accepted_clicked"),
    postCommentClicked("post_comment_clicked"),
    friendRequestApprovedClicked("friend_request_approved_clicked"),
    liveTrackingStarted("live_tracking_started"),
    liveTrackingFinished("live_tracking_finished"),
    customFirebaseNotificationClicked("custom_firebase_notification_clicked"),
    trainingDoneNotificationClicked("training_done_notification_clicked"),
    plannedTrainingNotificationClicked("planned_training_notification_clicked"),
    horseChatNotificationClicked("horse_chat_notification_clicked"),
    stableChatNotificationClicked("stable_chat_notification_clicked"),
    saveTrainingReminderNotificationClicked("save_training_reminder_notification_clicked"),

    /**
     * checkIfShouldSend gates only the OpenWithin24h entries below; every other entry, including
     * this one and those from trialReminder on, is logged each time log() is called.
     */
    safetyContactNoMovement("safety_contact_movement_state_changed"),
    coriderTrainingNotificationOpenWithin24h("corider_training_notification_open_within_24h"),
    nearStableNotificationOpenWithin24h("near_stable_notificaiton_open_within_24h"),
    weeklySummaryNotificationOpenWithin24h("weekly_summary_notification_open_within_24h"),
    socialCommentNotificationOpenWithin24h("social_comment_notification_open_within_24h"),
    friendRequestNotificationOpenWithin24h("friend_request_notification_open_within_24h"),
    friendRequestAcceptedOpenWithin24h("friend_request_accepted_open_within_24h"),
    postCommentOpenWithin24h("post_comment_open_within_24h"),
    friendRequestApprovedOpenWithin24h("friend_request_approved_open_within_24h"),
    trainingDoneNotificationOpenWithin24h("training_done_notification_open_within_24h"),

    trialReminder("trial_reminder"),
    trainingInterruption("training_interruption"),
    friendFirstTraining("friend_first_training"),
    ;

    /**
     * Timestamp keys are this prefix plus the constant name, e.g. "date_sent_postCommentSent".
     */
    private val prefixSharedPref = "date_sent_"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private val oneDayInMillis = 24L * 60L * 60L * 1000L

    override fun toString() = stringValue

    @JvmOverloads
    fun log(bundle: Bundle? = null) {
        val isNotificationEvent = checkIfShouldSend()
        if (isNotificationEvent) {
            Companion.logFirebaseEvent(this, bundle)
        }
    }

    private fun checkIfShouldSend(): Boolean {
        val settings = App.Companion.getAppContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
        // Maps each OpenWithin24h entry to the name of its Sent entry; null means the entry has no
        // time window.
        val sentName = when (this) {
            coriderTrainingNotificationOpenWithin24h -> coriderTrainingNotificationSent.name
            nearStableNotificationOpenWithin24h -> nearStableNotificationSent.name
            weeklySummaryNotificationOpenWithin24h -> weeklySummaryNotificationSent.name
            socialCommentNotificationOpenWithin24h -> socialCommentNotificationSent.name
            friendRequestNotificationOpenWithin24h -> friendRequestNotificationSent.name
            postCommentOpenWithin24h -> postCommentSent.name
            friendRequestAcceptedOpenWithin24h -> friendRequestAcceptedSent.name
            friendRequestApprovedOpenWithin24h -> friendRequestApprovedSent.name
            trainingDoneNotificationOpenWithin24h -> trainingDoneNotificationSent.name
            else -> null
        }
        // A missing stored time reads as 0, so the diff is the full epoch time and the event is
        // dropped. If the notification was sent at 10:00 and this runs at 09:00 the next day, diff
        // is 82,800,000, which is not above the limit, so the event logs; a diff of exactly
        // 86,400,000 also logs.
        if (null != sentName) {
            val sentDate = settings.getLong("$prefixSharedPref$sentName", 0)
            val diff = Calendar.getInstance().timeInMillis - sentDate
            if (diff > oneDayInMillis) {
                return false
            }
        }
        // Each Sent entry overwrites its own timestamp, so the window is measured from the latest
        // send; apply() writes the value in the background.
        if (this == coriderTrainingNotificationSent || this == nearStableNotificationSent || this == weeklySummaryNotificationSent || this == socialCommentNotificationSent
            || this == friendRequestNotificationSent || this == friendRequestAcceptedSent || this == postCommentSent || this == friendRequestApprovedSent || this == trainingDoneNotificationSent) {
            settings.edit().putLong("$prefixSharedPref$name", Calendar.getInstance().timeInMillis).apply()
        }
        return true
    }

    companion object {
        /**
         * Matches the extra against the constant name, not the Firebase string, and removes the
         * extra after logging so the same intent is not counted twice.
         */
        fun handleNotificationClick(intent: Intent, event: NotificationEvent) {
            if (intent.hasExtra("NotificationType") && intent.getStringExtra("NotificationType") == event.name) {
                event.log()
                intent.removeExtra("NotificationType")
            }
        }

        /**
         * A null intent is ignored. Because the matching call removes the extra, at most one of
         * these entries is logged per intent.
         */
        fun handleClickIntent(intent: Intent?) {
            intent ?: return
            handleNotificationClick(intent, coriderTrainingNotificationClicked)
            handleNotificationClick(intent, nearStableNotificationClicked)
            handleNotificationClick(intent, weeklySummaryNotificationClicked)
            handleNotificationClick(intent, socialCommentNotificationClicked)
            handleNotificationClick(intent, friendRequestNotificationClicked)
            handleNotificationClick(intent, friendRequestAcceptedClicked)
            handleNotificationClick(intent, postCommentClicked)
            handleNotificationClick(intent, friendRequestApprovedClicked)
            handleNotificationClick(intent, liveTrackingStarted)
            handleNotificationClick(intent, liveTrackingFinished)
            handleNotificationClick(intent, customFirebaseNotificationClicked)
            handleNotificationClick(intent, trainingDoneNotificationClicked)
            handleNotificationClick(intent, plannedTrainingNotificationClicked)
        }

        private fun logFirebaseEvent(event: NotificationEvent, bundle: Bundle?) {
            FirebaseAnalytics.getInstance(App.Companion.getAppContext()).logEvent(event.toString(), bundle)
        }

        /**
         * Each entry logs only if its Sent counterpart was recorded within the last day; the
         * stored times are not cleared here, so repeated calls inside the window log again.
         */
        fun logOpenWithin24h() {
            coriderTrainingNotificationOpenWithin24h.log()
            nearStableNotificationOpenWithin24h.log()
            weeklySummaryNotificationOpenWithin24h.log()
            socialCommentNotificationOpenWithin24h.log()
            friendRequestNotificationOpenWithin24h.log()
            friendRequestAcceptedOpenWithin24h.log()
            postCommentOpenWithin24h.log()
            friendRequestApprovedOpenWithin24h.log()
            trainingDoneNotificationOpenWithin24h.log()
        }
    }
}
