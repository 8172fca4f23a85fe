/*
 * Exercises the calendar's native side through the React bridge module in Robolectric. Each test
 * builds a CalendarActivity, so the React context has a screen in front, then calls module methods
 * as the React code would. It checks the screens started, the events emitted back, the alarms
 * scheduled and the answers given to a Promise. The Promise comes from the proxy defined above,
 * which records each call as its method name and first argument. Shadow state is read after main
 * looper idles, and waits poll a bounded number of times.
 */
package horse.schvung.equilab

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import app.lannetro.signInNewUser
import horse.schvung.equilab.duringTraining.DuringTrainingActivity
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.planning.CalendarActivity
import horse.schvung.equilab.reactActivities.CalendarAddItem
import horse.schvung.equilab.reactActivities.CalendarEditItem
import horse.schvung.equilab.reactActivities.CalendarSelectDate
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import java.lang.reflect.Proxy
import java.util.UUID

/** A promise that keeps each answer that it gets, as the method's name and its first argument. */
fun promise(results: MutableList<in Pair<String, Any?>>) = Proxy.newProxyInstance(
    Promise::class.java.classLoader, arrayOf(Promise::class.java)
) { _, method, args -> results.add(method.name to args?.firstOrNull()); null } as Promise

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The !! makes every call fail at once if no React context or no ReactCommunicatorModule
     * exists yet.
     */
    private fun module() = (app as com.facebook.react.ReactApplication).reactNativeHost.reactInstanceManager
        .currentReactContext!!.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!

    /** The alarms of the planned-training reminders (the start also sets others, such as the weekly summaries). */
    private fun reminders() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }

    /** The calendar opens the add screen, React enables Next, and finishing returns to the calendar. */
    @Test
    fun addItemFromCalendar() {
        // Builds the calendar so the module's navigation calls have a current activity to start
        // screens from.
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        val params = Arguments.createMap().apply { putString("navbarTitle", "Add training"); putString("date", "2026-12-20") }
        module().navigateToAddItem(params)
        // The parameters above are handed to the add screen, which shows navbarTitle as its title.
        val addIntent = shadowOf(app).nextStartedActivity
        assertEquals(CalendarAddItem::class.java.name, addIntent.component!!.className)
        val add = Robolectric.buildActivity(CalendarAddItem::class.java, addIntent).setup().get()
        assertEquals("Add training", add.supportActionBar!!.title)
        // Next stays invisible until React enables it.
        assertEquals(View.INVISIBLE, add.nextButton!!.visibility)
        module().setAddItemNextButtonEnabled(true)
        // Idles the main looper so any update posted by the enabling call runs before isEnabled is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(add.nextButton!!.isEnabled)
        add.nextButton!!.performClick()
        // Each emitted event is a pair of its name and its payload; the test reads the most recent
        // one.
        val events = module().reactApplicationContext.emittedEvents
        assertEquals("onAddItemDoneClick", events.last().first)
        module().finishAddingCalendarItemAndSeekToDate("2026-12-20")
        // Finishing emits onAddItem with the date to seek to and returns to TabActivity.
        assertEquals("onAddItem" to "2026-12-20", events.last().first to events.last().second)
        assertEquals(TabActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Editing: Next tells React the item is edited and finishing seeks the calendar; the date picker's Next shows once React enables it. */
    @Test
    fun editItemAndSelectDate() {
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        module().navigateToEditItem(Arguments.createMap().apply { putString("navbarTitle", "Edit training") })
        val edit = Robolectric.buildActivity(CalendarEditItem::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Edit training", edit.supportActionBar!!.title)
        edit.nextButton!!.performClick()
        val events = module().reactApplicationContext.emittedEvents
        assertEquals("onCalendarItemEdited", events.last().first)
        module().finishEditingCalendarItemAndSeekToDate("2026-12-22")
        // Editing finishes the same way as adding, with the same event name and the edited date.
        assertEquals("onAddItem" to "2026-12-22", events.last().first to events.last().second)
        assertEquals(TabActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        module().navigateToSelectDate(Arguments.createMap().apply { putString("navbarTitle", "Date") })
        val date = Robolectric.buildActivity(CalendarSelectDate::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The date picker's Next also starts invisible until setSelectDateNextButtonEnabled is
        // called.
        assertEquals(View.INVISIBLE, date.nextButton!!.visibility)
        module().setSelectDateNextButtonEnabled(true)
        shadowOf(Looper.getMainLooper()).idle()
        date.nextButton!!.performClick()
        assertEquals("onDateSelectorNext", events.last().first)
    }

    /** The edit screen's co-rider picker lists the user and the horse's other riders from the store; the pick goes back to React. */
    @Test
    fun coRiderPickedOnEdit() {
        signInNewUser()
        val horse = "h-${UUID.randomUUID()}"
        // A second rider is stored whose horses include this horse, so the picker has a row
        // besides the user.
        PublicUserData.dbRef().document("rider-$horse").set(mapOf("firstName" to "Bo", "lastName" to "Berg", "horses" to mapOf(horse to true)))
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        module().navigateToEditItem(Arguments.createMap())
        Robolectric.buildActivity(CalendarEditItem::class.java, shadowOf(app).nextStartedActivity).setup()
        val results = mutableListOf<Any?>()
        // Polls up to 100 times, 20 ms apart, until the sign-in has filled the cached user data.
        repeat(100) { if (DataCache.instance.userData == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        module().coRiderSelector(horse, null, promise(results))
        // Waits until the latest dialog lists at least two rows: the user and the stored rider.
        repeat(100) { if ((ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count ?: 0) < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(2, picker.listView.adapter.count)
        // Row 1 is the stored rider. The recorded answers must hold exactly one call, whose first
        // argument is a map naming Bo.
        shadowOf(picker).clickOnItem(1)
        assertEquals("Bo", ((results.single() as Pair<*, *>).second as ReadableMap).getString("firstName"))
    }

    /** A planned training started from the calendar goes to the tabs, which start its recording with the planned item. */
    @Test
    fun plannedTrainingStartsFromCalendar() {
        signInNewUser()
        // Location and notification permissions are granted up front so the start is not stopped
        // by a permission question.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // These four sensors are added so the start does not hit the missing-sensors answer that
        // TrainingStarterTest checks.
        listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER)
            .forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.START)).setup()
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        // Clears earlier started intents so only those from startRiding are read.
        shadowOf(app).clearNextStartedActivities()
        val types = Arguments.createArray().apply { pushString(TrainingType.Dressage.id) }
        // Starts a Dressage training for horse-1, linked to calendar item planned-1, with the note
        // Warm up.
        module().startRiding(types, "planned-1", "horse-1", "Warm up", null, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        // TabActivity is singleTask: the tabs below the calendar take the intent
        tabs.newIntent(shadowOf(app).nextStartedActivity)
        var started: Intent? = null
        // Each read of nextStartedActivity removes an intent, so the first DuringTrainingActivity
        // is kept once found and other intents are dropped.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            started = started ?: shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DuringTrainingActivity::class.java.name }
            if (started == null) Thread.sleep(50)
        }
        assertEquals("planned-1", started!!.getStringExtra("CalendarId"))
        // The note travels under the extra name NoteWriten, spelled as the code has it.
        assertEquals("Warm up", started!!.getStringExtra("NoteWriten"))
    }

    /** A one-off reminder is exact and not repeated; updating it replaces the earlier one. */
    @Test
    fun updatedOneOffReminderReplacesTheEarlier() {
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        // Exact alarms are allowed, so the reminder is not stopped for lack of that permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Two hours ahead, so both reminders below lie in the future.
        val at = System.currentTimeMillis() + 7_200_000
        // The first reminder for item-once is one minute earlier than the second.
        module().calendarAddNotification("item-once", "Ride", at - 60_000.0, null, false, null, promise(mutableListOf()))
        module().calendarAddNotification("item-once", "Ride later", at.toDouble(), null, true, null, promise(mutableListOf()))
        // Both calls used the same item id, so only the second alarm remains.
        val alarm = reminders().single()
        // An interval of 0 means the alarm fires once, at exactly the later time.
        assertEquals(at to 0L, alarm.triggerAtMs to alarm.intervalMs)
        assertEquals("Ride later", shadowOf(alarm.operation).savedIntent.getStringExtra("title"))
    }

    /** A weekly reminder is set for the planned time, fires into a notification that opens the tabs, and is cancelled on delete. */
    @Test
    fun plannedTrainingReminder() {
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val results = mutableListOf<Any?>()
        val at = System.currentTimeMillis() + 3_600_000
        // The "weekly" repeat should give an interval of 7 × 86,400,000 = 604,800,000 ms.
        module().calendarAddNotification("item-1", "Ride", at.toDouble(), "Dressage", false, "weekly", promise(results))
        // The promise is resolved with true, and neither rejected nor resolved twice.
        assertEquals(listOf("resolve" to true), results)
        val alarm = reminders().single()
        assertEquals(at, alarm.triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.intervalMs)
        val fired = shadowOf(alarm.operation).savedIntent
        // Fires the alarm by handing its saved intent straight to the receiver, as the alarm
        // service would.
        AlarmReceiver().onReceive(app, fired)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.last()
        assertEquals("Ride", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Dressage", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("horse.schvung.equilab.localNotification", notification.channelId)
        // The notification's content intent must open TabActivity.
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(TabActivity::class.java.name, opened.component!!.className)
        module().calendarDeleteNotification("item-1")
        // Deleting by item id cancels the weekly alarm, leaving no reminder scheduled.
        assertTrue(reminders().isEmpty())
    }

    /** Without a screen in front the reminder cannot be set and the promise is rejected. */
    @Test
    fun reminderWithoutScreenIsRejected() {
        val results = mutableListOf<Any?>()
        val activity = Robolectric.buildActivity(CalendarActivity::class.java).setup()
        // The calendar is destroyed, and onHostResume(null) then leaves the React context with no
        // current activity.
        activity.pause().stop().destroy()
        module().reactApplicationContext.onHostResume(null)
        // With no screen the call rejects, so the trigger time here does not matter.
        module().calendarAddNotification("item-none", "Ride", 1.0, null, false, null, promise(results))
        assertEquals("reject", (results.single() as Pair<*, *>).first)
    }
}
