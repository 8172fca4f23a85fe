package app.lannetro

import android.os.Bundle
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.platform.Plugin
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.UserPropertiesManager.UserProperty
import horse.schvung.equilab.network.segmentAnalytics.AnalyticsInstance
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    /** What the app hands to its Segment analytics, seen as one of its plugins. */
    class Tracked : EventPlugin {
        override val type = Plugin.Type.Before
        override lateinit var analytics: Analytics
        val events = CopyOnWriteArrayList<TrackEvent>()
        override fun track(payload: TrackEvent): BaseEvent? = payload.also { events += it }
    }

    private fun awaitEvent(tracked: Tracked, name: String, message: String): TrackEvent? {
        repeat(100) {
            tracked.events.firstOrNull { it.event == name && it.properties["message"]?.jsonPrimitive?.content == message }
                ?.let { return it }
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    @Test fun anAbsorbedUncaughtExceptionIsReportedAsANonFatal() {
        val tracked = Tracked().also { AnalyticsInstance.getInstance().add(it) }
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is ExceptionAbsorbingHandler)
        val message = "TOO_MANY_REGISTRATIONS ${UUID.randomUUID()}"

        handler!!.uncaughtException(Thread.currentThread(), IllegalStateException(message))

        val event = awaitEvent(tracked, "Crashlytics Non Fatal Logged", "Exception absorbed")!!
        assertTrue(event.properties["extra"]!!.jsonPrimitive.content.contains(message))
    }

    @Test fun anyOtherUncaughtExceptionGoesToTheDefaultHandlerAndASevereOneIsMarked() {
        val passedOn = CountDownLatch(1)
        var seen: Throwable? = null
        val error = IllegalStateException("boom")
        ExceptionAbsorbingHandler { _, e -> seen = e; passedOn.countDown() }.uncaughtException(Thread.currentThread(), error)
        assertTrue(passedOn.await(5, TimeUnit.SECONDS))
        assertSame(error, seen)

        val tracked = Tracked().also { AnalyticsInstance.getInstance().add(it) }
        val message = "severe ${UUID.randomUUID()}"
        val report = Throwable(message)
        CrashReporter.recordNonFatal(report, mapOf("step" to 3), isSevere = true)
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.contains(report))
        assertEquals("3", FirebaseCrashlytics.getInstance().customKeys["step"])
        val event = awaitEvent(tracked, "Crashlytics Severe Non Fatal Logged", message)!!
        assertTrue(event.properties["extra"]!!.jsonPrimitive.content.contains("step=3"))
    }

    @Test fun anEventAndAUserPropertyReachAnalyticsAndANullPropertyIsCleared() {
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        AnalyticsEvent.login.log(Bundle().apply { putString("method", "email") })
        val (name, params) = analytics.loggedEvents.last().let { it.first to it.second!! }
        assertEquals("login", name)
        assertEquals("email", params.getString("method"))

        UserProperty.TrainingCount.log(7)
        assertEquals("7", analytics.userProperties[UserProperty.TrainingCount.id])
        UserProperty.TrainingCount.log(null as Int?)
        assertNull(analytics.userProperties[UserProperty.TrainingCount.id])
    }
}
