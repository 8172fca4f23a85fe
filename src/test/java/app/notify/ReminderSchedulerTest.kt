/*
 * Tests the app's local reminders under Robolectric: alarm scheduling, the receivers that post
 * notifications, the stable geofence and the monthly recap. Each test starts from a freshly
 * signed-in user with a profile document and an empty notification tray. Scheduling is observed
 * through the shadow AlarmManager, whose pending intents are fed straight into the receivers.
 * Posted notifications are found by channel with a polling wait. Firestore tasks and coroutines
 * are completed by idling the main looper in loops.
 */
package app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.google.android.gms.tasks.Task
import app.lannetro.MonthlyRecapNotifier
import app.lannetro.launchMain
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.network.App
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.notifications.TrialReminderNotification
import horse.schvung.equilab.notifications.WeeklySummaryNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import launcher.LocationSettingsOn
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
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
        // A new random account for each test, so documents from other tests do not affect it.
        auth.createUserWithEmailAndPassword("remind-${UUID.randomUUID()}@test.se", "secret12").done()
        // Written without merge, so the user document holds only these fields until a test adds
        // more.
        UserData.documentRef(auth.uid!!).set(mapOf("id" to auth.uid, "unseenNotificationCount" to 2L)).done()
        // Empties the tray so posted() only finds notifications from this test.
        system.cancelAll()
    }

    /**
     * Polls for up to 3 seconds for a notification on channel and returns the first found, or
     * null. A test that expects null therefore always waits the full 3 seconds.
     */
    private fun posted(channel: String): Notification? {
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.allNotifications.find { it.channelId == channel }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** A saved training sets the save reminder an hour ahead where exact alarms are allowed; it fires into its notification and saving cancels it. */
    @Test
    fun saveTrainingReminder() {
        // Without permission for exact alarms, no save reminder may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ReminderScheduler().scheduleSaveTrainingReminder()
        assertTrue(received(AlarmReceiver::class.java).isEmpty())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        ReminderScheduler().scheduleSaveTrainingReminder()
        val alarm = received(AlarmReceiver::class.java).last()
        // The reminder is set one hour (3_600_000 ms) ahead. A second of slack either way covers
        // the time the call itself takes.
        assertTrue(alarm.triggerAtMs - before in 3_599_000..3_601_000)
        // Delivers the alarm's own saved intent, as the system would when it fires.
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val title = posted("horse.schvung.equilab.localNotification")!!.extras.getString(Notification.EXTRA_TITLE)
        assertEquals(app.getString(R.string.notification_save_training_reminder_title), title)
        ReminderScheduler().cancelSaveTrainingReminder()
        // Cancelling must remove the alarm that uses the same pending intent.
        assertTrue(alarms.scheduledAlarms.none { it.operation == alarm.operation })
    }

    /** The start sets the weekly summaries for the coming Sundays at 20:10; each posts the week's summary, unless the user turned it off. */
    @Test
    fun weeklySummary() {
        launchMain()
        waitFor { received(WeeklySummaryNotification::class.java).isNotEmpty() }
        val times = received(WeeklySummaryNotification::class.java).map { DateTime(it.triggerAtMs) }
        // Every alarm must fall on a Sunday at 20:10 local time and lie in the future.
        assertTrue(times.isNotEmpty() && times.all { it.dayOfWeek == DateTimeConstants.SUNDAY && it.hourOfDay == 20 && it.minuteOfHour == 10 && it.isAfterNow })
        // every coming Sunday keeps its alarm
        assertEquals(ReminderScheduler().buildWeeklySummaryTimes().size, times.size)
        // With the summary turned off, the receiver posts nothing.
        NotificationType.WeeklySummary.setEnabled(false)
        WeeklySummaryNotification().onReceive(app, Intent())
        assertEquals(null, posted(NotificationType.WeeklySummary.getChannelID()))
        NotificationType.WeeklySummary.setEnabled(true)
        WeeklySummaryNotification().onReceive(app, Intent())
        assertTrue(posted(NotificationType.WeeklySummary.getChannelID()) != null)
    }

    /** The trial-reminder screen's React view sets the trial reminder (a minute ahead when quick); it posts its notification. */
    @Test
    fun trialReminder() {
        val before = System.currentTimeMillis()
        (app as App).reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!.scheduleTrialReminder(true)
        val alarm = received(TrialReminderNotification::class.java).last()
        // Quick mode sets the trial reminder one minute (60_000 ms) ahead, with a second of slack
        // either way.
        assertTrue(alarm.triggerAtMs - before in 59_000..61_000)
        TrialReminderNotification().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val notification = posted(NotificationType.TrialReminder.getChannelID())!!
        assertEquals(app.getString(R.string.notification_trial_reminder_title), notification.extras.getString(Notification.EXTRA_TITLE))
    }

    /** The start sets a geofence around the user's stable; entering it posts the near-stable reminder, which opens the app. */
    @Test
    fun nearStableGeofence() {
        val uid = FirebaseAuth.getInstance().uid!!
        val stableId = "stable-${UUID.randomUUID()}"
        Stable.documentRef(stableId).set(mapOf("id" to stableId, "name" to "Ekbacken", "lat" to 59.3, "lon" to 18.1)).done()
        // Merges the stable into the user's stables map, keeping the fields written at sign-in.
        UserData.documentRef(uid).set(mapOf("stables" to mapOf(stableId to true)), SetOptions.merge()).done()
        // The geofence is only checked after background location is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        launchMain()
        waitFor { LocationSettingsOn.geofences["NearStable"]?.latitude == 59.3 }
        val fence = LocationSettingsOn.geofences["NearStable"]!!
        // The fence is centred on the stable's coordinates with a radius of 350.
        assertEquals(listOf(59.3, 18.1, 350.0), listOf(fence.latitude, fence.longitude, fence.radius.toDouble()))

        // an hour after the app was last opened, at noon, with the experiment on
        app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit().remove("LastNotification")
            .putString("LastAppOpen", DateTime.now().minusHours(1).toString()).commit()
        Experiments.LocationReminder().setDevValue("enabled")
        val zone = DateTimeZone.getDefault()
        // Shifts the default zone so local time is noon: the offset is 12 minus the current UTC
        // hour. For example, at 15 UTC the offset is -3 and local time is 12. The old zone is
        // restored in finally.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(12 - DateTime.now(DateTimeZone.UTC).hourOfDay))
        try {
            // 0.0005 degrees of latitude is about 55 m north of the stable, inside the fence.
            LocationSettingsOn.enter(app, Location("gps").apply { latitude = 59.3005; longitude = 18.1 })
            val notification = posted(NotificationType.NearStable.getChannelID())!!
            assertEquals(app.getString(R.string.notification_near_stable_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
            // Tapping the notification opens the app with the near-stable notification id as an
            // extra.
            assertEquals(NotificationType.NearStable.id, shadowOf(notification.contentIntent).savedIntent.getStringExtra("notificationId"))
        } finally {
            DateTimeZone.setDefault(zone)
            Experiments.LocationReminder().setDevValue(null)
        }
    }

    /** The start creates one monthly recap when last month had more than two trainings; two are not enough, and a recap is made once a month. */
    @Test
    fun monthlyRecap() {
        val uid = FirebaseAuth.getInstance().uid!!
        val trainings = FirebaseFirestore.getInstance().collection("trainings")
        fun train(date: DateTime) = trainings.document("t-${UUID.randomUUID()}").set(mapOf("user" to uid, "date" to date.toDate())).done()
        // The 10th of last month, so this day and the two after it all stay inside last month.
        val lastMonth = DateTime.now().minusMonths(1).withDayOfMonth(10)
        // Two trainings last month and one this month, which must not yet produce a recap.
        train(lastMonth); train(lastMonth.plusDays(1)); train(DateTime.now())
        FeatureFlag.NOTIFICATION_CENTER_UPDATES.setShow(true)
        val recaps = UserData.documentRef(uid).collection("notifications").whereEqualTo("type", "monthlyRecap")
        try {
            recap()
            assertEquals(0, recaps.get().done().size())
            // The third training last month crosses the threshold. The recap is then expected from
            // the app's start, not from a direct call.
            train(lastMonth.plusDays(2))
            launchMain()
            waitFor { !recaps.get().done().isEmpty }
            assertEquals(1, recaps.get().done().size())
            // A second run in the same month must not add another recap.
            recap()
            val recap = recaps.get().done().documents.single()
            // The recap is dated the first day of the current month at the start of the day, in
            // the default zone.
            assertEquals(DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay().toDate(), recap.getTimestamp("date")!!.toDate())
        } finally {
            FeatureFlag.NOTIFICATION_CENTER_UPDATES.setShow(false)
        }
    }

    /** The alarms set for [receiver]. */
    private fun received(receiver: Class<*>) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /**
     * Like posted(), but waits for any condition, for up to 5 seconds, and returns silently on
     * timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun recap() {
        // The check runs on an IO thread while the test keeps idling the main looper, so any work
        // the check posts there can run while the test waits for it.
        val job = CoroutineScope(Dispatchers.IO).launch { MonthlyRecapNotifier().checkAndCreateRecap() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun <T> Task<T>.done(): T {
        // Has no time limit: a task that never completes hangs the test. Reading result throws if
        // the task failed.
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
