package horse.schvung.equilab

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import horse.schvung.equilab.localNotification.AlarmReceiver
import horse.schvung.equilab.planning.CalendarActivity
import horse.schvung.equilab.reactActivities.CalendarAddItem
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
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun module() = (app as com.facebook.react.ReactApplication).reactNativeHost.reactInstanceManager
        .currentReactContext!!.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!

    private fun promise(results: MutableList<Any?>) = Proxy.newProxyInstance(
        Promise::class.java.classLoader, arrayOf(Promise::class.java)
    ) { _, method, args -> results.add(method.name to args?.firstOrNull()); null } as Promise

    /** J20: the calendar opens the add screen, React enables Next, and finishing returns to the calendar. */
    @Test
    fun addItemFromCalendar() {
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        val params = Arguments.createMap().apply { putString("navbarTitle", "Add training"); putString("date", "2026-12-20") }
        module().navigateToAddItem(params)
        val addIntent = shadowOf(app).nextStartedActivity
        assertEquals(CalendarAddItem::class.java.name, addIntent.component!!.className)
        val add = Robolectric.buildActivity(CalendarAddItem::class.java, addIntent).setup().get()
        assertEquals("Add training", add.supportActionBar!!.title)
        assertEquals(View.INVISIBLE, add.nextButton!!.visibility)
        module().setAddItemNextButtonEnabled(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(add.nextButton!!.isEnabled)
        add.nextButton!!.performClick()
        val events = module().reactApplicationContext.emittedEvents
        assertEquals("onAddItemDoneClick", events.last().first)
        module().finishAddingCalendarItemAndSeekToDate("2026-12-20")
        assertEquals("onAddItem" to "2026-12-20", events.last().first to events.last().second)
        assertEquals(TabActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** J21: a weekly reminder is set for the planned time, fires into a notification that opens the tabs, and is cancelled on delete. */
    @Test
    fun plannedTrainingReminder() {
        Robolectric.buildActivity(CalendarActivity::class.java).setup()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val results = mutableListOf<Any?>()
        val at = System.currentTimeMillis() + 3_600_000
        module().calendarAddNotification("item-j21", "Ride", at.toDouble(), "Dressage", false, "weekly", promise(results))
        assertEquals(listOf("resolve" to true), results)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.intervalMs)
        val fired = shadowOf(alarm.operation).savedIntent
        AlarmReceiver().onReceive(app, fired)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.last()
        assertEquals("Ride", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Dressage", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("horse.schvung.equilab.localNotification", notification.channelId)
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(TabActivity::class.java.name, opened.component!!.className)
        module().calendarDeleteNotification("item-j21")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /** Without a screen in front the reminder cannot be set and the promise is rejected. */
    @Test
    fun reminderWithoutScreenIsRejected() {
        val results = mutableListOf<Any?>()
        val activity = Robolectric.buildActivity(CalendarActivity::class.java).setup()
        activity.pause().stop().destroy()
        module().reactApplicationContext.onHostResume(null)
        module().calendarAddNotification("item-none", "Ride", 1.0, null, false, null, promise(results))
        assertEquals("reject", (results.single() as Pair<*, *>).first)
    }
}
