/*
 * Schedules and cancels exact alarms that broadcast to AlarmReceiver for a planned training, and
 * also finishes a medical selection screen and sends calendar items as local broadcasts. The alarm
 * request code comes from NotificationType.PlannedTraining.getNotificationID(id).
 * scheduleCalendarNotification and cancelNotification build the same PendingIntent, with the same
 * receiver class, request code and flags, so a cancel matches an alarm set earlier for that id.
 * Every method reaches the system through reactContext.currentActivity, so its behaviour depends
 * on an activity being in front.
 */
package horse.schvung.equilab.react

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.reactActivities.SelectMedical
import java.util.Calendar
import app.lannetro.CrashReporter
import horse.schvung.equilab.ReactCommunicator

internal class CalendarNotifier(private val reactContext: ReactApplicationContext) {
    companion object


    fun scheduleCalendarNotification(
        id: String, title: String,
        dateString: Double, trainingNote: String?, overrideCalendarNotification: Boolean,
        repeat: String?,
        promise: Promise,
    ) {
        try {
            if (overrideCalendarNotification) {
                // PendingIntent matching ignores extras, so the extra-less intent built by
                // cancelNotification still matches the alarm set here for the same id.
                cancelNotification(id)
            }
            val notificationID: Int =
                NotificationType.PlannedTraining.getNotificationID(id)
            // The value arrives from JavaScript as a Double of epoch milliseconds, and toLong
            // drops any fraction.
            val date = java.util.Date(dateString.toLong())
            val alarmIntent =
                Intent(reactContext.currentActivity, AlarmReceiver::class.java)
            alarmIntent.putExtra("title", title)
            alarmIntent.putExtra("note", trainingNote)
            // On Android 12 and later a mutability flag is required. FLAG_UPDATE_CURRENT writes
            // the new title and note into an existing PendingIntent with the same request code.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                reactContext.currentActivity,
                notificationID,
                alarmIntent,
                flags
            )
            // If there is no current activity, this cast of null fails, and the catch block below
            // rejects the promise.
            val alarmManager = (reactContext.currentActivity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            alarmManager.cancel(pendingIntent)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
            // calSet only holds date.time, so calSet.timeInMillis equals the time passed to
            // setExact.
            val calSet = Calendar.getInstance()
            calSet.timeInMillis = date.time
            // 604,800,000 ms fits in an Int, and so does the two-week value of 1,209,600,000. Four
            // weeks (2,419,200,000) would overflow an Int, which is why that case converts to Long
            // before multiplying.
            val weekDuration = 1000 * 60 * 60 * 24 * 7
            val repeatInterval: Long = when (repeat) {
                "weekly" -> weekDuration.toLong()
                "every_two_weeks" -> (weekDuration * 2).toLong()
                "every_four_weeks" -> weekDuration.toLong() * 4
                else -> 0
            }
            if (repeatInterval > 0) {
                // AlarmManager replaces an alarm that has the same PendingIntent, so for a
                // repeating entry this alarm takes the place of the exact one set above.
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calSet.timeInMillis,
                    repeatInterval,
                    pendingIntent
                )
            }
            promise.resolve(true)
        } catch (ex: Exception) {
            CrashReporter.e(Throwable("Failed to add calendar notification", ex))
            promise.reject(ex)
        }
    }

    fun cancelNotification(id: String) {
        val notificationID: Int =
            NotificationType.PlannedTraining.getNotificationID(id)
        val alarmIntent =
            Intent(reactContext.currentActivity, AlarmReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getBroadcast(
            reactContext.currentActivity,
            notificationID,
            alarmIntent,
            flags
        )

        val alarmManager = (reactContext.currentActivity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarmManager.cancel(pendingIntent)
    }

    fun resolveMedicalSelection(medicalType: String) {
        // Nothing happens unless the selection activity is in front. Clearing the shared promise
        // afterwards stops it from being resolved a second time.
        if (reactContext.currentActivity is SelectMedical) {
            (reactContext.currentActivity as? SelectMedical)?.finishWithMedicalType(medicalType)
            ReactCommunicator.pendingSelectPromise?.resolve(medicalType)
            ReactCommunicator.pendingSelectPromise = null
        }
    }

    fun sendCalendarItemBroadcast(calendarItem: ReadableMap?) {
        // With no activity the broadcast is silently skipped.
        val activity = reactContext.currentActivity ?: return
        val intent = Intent()
        // A null item still sends the broadcast, just without the calendarItem extra.
        if (calendarItem != null) {
            intent.putExtra("calendarItem", Arguments.toBundle(calendarItem))
        }
        // Receivers must register for this action string to get the item.
        intent.action = "CalendarFetcherReceiver"
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }
}
