package app.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.notifications.TrialReminderNotification
import horse.schvung.equilab.notifications.WeeklySummaryNotification
import org.joda.time.DateTimeConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val system = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(system)

    @Before
    fun signIn() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("remind-${UUID.randomUUID()}@test.se", "secret12").done()
        UserData.documentRef(auth.uid!!).set(mapOf("id" to auth.uid, "unseenNotificationCount" to 2L)).done()
        system.cancelAll()
    }

    private fun posted(channel: String): Notification? {
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.allNotifications.find { it.channelId == channel }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** J22: a saved training sets the save reminder an hour ahead where exact alarms are allowed; it fires into its notification and saving cancels it. */
    @Test
    fun saveTrainingReminder() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ReminderScheduler().scheduleSaveTrainingReminder()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        ReminderScheduler().scheduleSaveTrainingReminder()
        val alarm = alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }
        assertTrue(alarm.triggerAtMs - before in 3_599_000..3_601_000)
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val title = posted("horse.schvung.equilab.localNotification")!!.extras.getString(Notification.EXTRA_TITLE)
        assertEquals(app.getString(R.string.notification_save_training_reminder_title), title)
        ReminderScheduler().cancelSaveTrainingReminder()
        assertTrue(alarms.scheduledAlarms.none { it.operation == alarm.operation })
    }

    /** The weekly summary runs on Sundays at 20:10 and posts the week's summary, unless the user turned it off. */
    @Test
    fun weeklySummary() {
        val times = ReminderScheduler().buildWeeklySummaryTimes()
        assertTrue(times.isNotEmpty() && times.all { it.dayOfWeek == DateTimeConstants.SUNDAY && it.hourOfDay == 20 && it.minuteOfHour == 10 && it.isAfterNow })
        NotificationType.WeeklySummary.setEnabled(false)
        WeeklySummaryNotification().onReceive(app, Intent())
        assertEquals(null, posted(NotificationType.WeeklySummary.getChannelID()))
        NotificationType.WeeklySummary.setEnabled(true)
        WeeklySummaryNotification().onReceive(app, Intent())
        assertTrue(posted(NotificationType.WeeklySummary.getChannelID()) != null)
    }

    /** The trial reminder posts its notification, which leads to the settings. */
    @Test
    fun trialReminder() {
        TrialReminderNotification().onReceive(app, Intent())
        val notification = posted(NotificationType.TrialReminder.getChannelID())!!
        assertEquals(app.getString(R.string.notification_trial_reminder_title), notification.extras.getString(Notification.EXTRA_TITLE))
    }

    private fun <T> Task<T>.done(): T {
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
