/*
 * Tests the app's error and analytics reporting under Robolectric. It covers the default
 * uncaught-exception handler, CrashReporter's non-fatal records, Firebase Analytics events and
 * user properties, the identify call at start, and interrupted-training events. Segment events are
 * captured by adding a Tracked plugin to the shared AnalyticsInstance. Segment delivers them
 * later, so the tests poll the plugin's lists while idling the main looper. Firebase calls are
 * checked through the state that the Crashlytics and Analytics objects record. Random UUIDs in
 * messages and ids keep events left over from other tests in the process from matching.
 */
package app.lannetro

import android.os.Bundle
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.IdentifyEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.platform.Plugin
import horse.schvung.equilab.InterruptionAnalytics
import horse.schvung.equilab.PhoneModel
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
        /**
         * A Before plugin sees each event before the later plugin stages run.
         */
        override val type = Plugin.Type.Before
        override lateinit var analytics: Analytics
        /**
         * These are copy-on-write lists because Segment calls the plugin on its own threads while
         * the test thread reads them.
         */
        val events = CopyOnWriteArrayList<TrackEvent>()
        val identified = CopyOnWriteArrayList<IdentifyEvent>()
        /**
         * Returning the payload unchanged lets the event go on through the pipeline.
         */
        override fun track(payload: TrackEvent): BaseEvent? = payload.also { events += it }
        override fun identify(payload: IdentifyEvent): BaseEvent? = payload.also { identified += it }
    }

    /** Waits for an event (Segment holds events back until its settings fetch gives up, offline). */
    private fun awaitEvent(tracked: Tracked, name: String, message: String): TrackEvent? {
        // 400 tries with 50 ms sleeps bound the wait to about 20 seconds. On timeout it returns
        // null, so the caller's !! fails.
        repeat(400) {
            // Matches on the event name and the string content of the message property. An event
            // without a message property never matches.
            tracked.events.firstOrNull { it.event == name && it.properties["message"]?.jsonPrimitive?.content == message }
                ?.let { return it }
            // Idling runs the work posted to Robolectric's main looper, which does not run by
            // itself on the test thread.
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    /** Android's exception for a broadcast that it could not deliver (a class that its SDK hides). */
    class CannotDeliverBroadcastException(message: String) : RuntimeException(message)

    @Test fun anAbsorbedUncaughtExceptionIsReportedAsANonFatal() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        /**
         * The app's start must already have installed ExceptionAbsorbingHandler as the
         * process-wide default.
         */
        assertTrue(handler is ExceptionAbsorbingHandler)
        /**
         * Both errors are ones the handler must absorb rather than pass on. The UUID in each
         * message keeps it unique to this run.
         */
        for (error in listOf(IllegalStateException("TOO_MANY_REGISTRATIONS ${UUID.randomUUID()}"),
                CannotDeliverBroadcastException("undelivered ${UUID.randomUUID()}"))) {
            // Each error gets a new plugin, so its event list starts empty.
            val tracked = Tracked().also { AnalyticsInstance.getInstance().add(it) }
            handler!!.uncaughtException(Thread.currentThread(), error)

            val event = awaitEvent(tracked, "Crashlytics Non Fatal Logged", "Exception absorbed")!!
            // The absorbed error's message must appear inside the event's extra property.
            assertTrue(event.properties["extra"]!!.jsonPrimitive.content.contains(error.message!!))
        }
    }

    @Test fun anyOtherUncaughtExceptionGoesToTheDefaultHandlerAndASevereOneIsMarked() {
        val passedOn = CountDownLatch(1)
        var seen: Throwable? = null
        val error = IllegalStateException("boom")
        // This handler is built with an explicit default handler. An ordinary
        // IllegalStateException must reach that default as the same instance.
        ExceptionAbsorbingHandler { _, e -> seen = e; passedOn.countDown() }.uncaughtException(Thread.currentThread(), error)
        // The latch works whether the default is called on this thread or another one. Five
        // seconds bounds the wait.
        assertTrue(passedOn.await(5, TimeUnit.SECONDS))
        assertSame(error, seen)

        val tracked = Tracked().also { AnalyticsInstance.getInstance().add(it) }
        val message = "severe ${UUID.randomUUID()}"
        val report = Throwable(message)
        // isSevere selects the event name Crashlytics Severe Non Fatal Logged, checked below,
        // instead of the plain non-fatal name.
        CrashReporter.recordNonFatal(report, mapOf("step" to 3), isSevere = true)
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.contains(report))
        // The map value 3 is stored as a Crashlytics custom key with the string value "3".
        assertEquals("3", FirebaseCrashlytics.getInstance().customKeys["step"])
        val event = awaitEvent(tracked, "Crashlytics Severe Non Fatal Logged", message)!!
        // The extra property carries the map as text that contains step=3.
        assertTrue(event.properties["extra"]!!.jsonPrimitive.content.contains("step=3"))
    }

    @Test fun anEventAndAUserPropertyReachAnalyticsAndANullPropertyIsCleared() {
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        AnalyticsEvent.login.log(Bundle().apply { putString("method", "email") })
        // last() is the event just logged. Its parameter Bundle is non-null because parameters
        // were passed.
        val (name, params) = analytics.loggedEvents.last().let { it.first to it.second!! }
        assertEquals("login", name)
        assertEquals("email", params.getString("method"))

        UserProperty.TrainingCount.log(7)
        // The Int 7 is stored as the string "7".
        assertEquals("7", analytics.userProperties[UserProperty.TrainingCount.id])
        // The cast selects the Int overload of log. A null value must remove the property, not
        // store a string.
        UserProperty.TrainingCount.log(null as Int?)
        assertNull(analytics.userProperties[UserProperty.TrainingCount.id])
    }

    @Test fun theStartIdentifiesTheUserOnceAndSetsItsProperties() {
        val tracked = Tracked().also { AnalyticsInstance.getInstance().add(it) }
        // The new user's e-mail is expected later among the identify traits.
        val email = signInNewUser()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        // Removing the property first means that a value found later was set by this start.
        analytics.userProperties.remove(UserProperty.TrainingCountNumber.id)
        launchMain()
        fun identified() = tracked.identified.filter { it.userId == uid }
        // Polls for about 20 s until this user has an identify event and the training-count
        // property exists. Once both hold, the remaining iterations do nothing.
        repeat(400) { if (identified().isEmpty() || analytics.userProperties[UserProperty.TrainingCountNumber.id] == null) Thread.sleep(50) }
        // single() fails if the start identified the user more than once.
        val traits = identified().single().traits
        assertEquals("Ann", traits["firstName"]!!.jsonPrimitive.content)
        assertEquals(email, traits["email"]!!.jsonPrimitive.content)
        // A new user has zero trainings and no premium, both stored as strings.
        assertEquals("0", analytics.userProperties[UserProperty.TrainingCountNumber.id])
        assertEquals("false", analytics.userProperties[UserProperty.IsPremiumUser.id])

        // unchanged traits are not sent again
        launchMain()
        // A fixed pause gives a repeated identify call time to arrive before the count is checked
        // again.
        Thread.sleep(200)
        assertEquals(1, identified().size)
    }

    @Test fun anInterruptedTrainingIsCountedByItsCause() {
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        val tracked = Tracked().also { AnalyticsInstance.getInstance().add(it) }
        // Returns the names of the Firebase events logged while block runs, taken from
        // loggedEvents after its size before the call.
        fun logged(block: () -> Unit): List<String> {
            val before = analytics.loggedEvents.size
            block()
            return analytics.loggedEvents.drop(before).map { it.first }
        }
        val real = "real-${UUID.randomUUID()}"
        // Every call first logs interrupted_training and interrupted_training_total, then events
        // chosen by its arguments. ONEPLUS with false and 3600.0 adds real and one_plus. true in
        // place of false gives low_battery alone. HUAWEI with 3 * 3600.0 gives long.
        assertEquals(listOf("interrupted_training", "interrupted_training_total", "interrupted_training_real", "interrupted_training_one_plus"),
            logged { InterruptionAnalytics().logInterruptedTraining(PhoneModel.ONEPLUS, false, 3600.0, Bundle().apply { putString("trainingId", real) }) })
        assertEquals(listOf("interrupted_training", "interrupted_training_total", "interrupted_training_low_battery"),
            logged { InterruptionAnalytics().logInterruptedTraining(PhoneModel.ONEPLUS, true, 3600.0, Bundle()) })
        assertEquals(listOf("interrupted_training", "interrupted_training_total", "interrupted_training_long"),
            logged { InterruptionAnalytics().logInterruptedTraining(PhoneModel.HUAWEI, false, 3 * 3600.0, Bundle()) })

        // Only the first call carried a trainingId, so the dialog event is matched to it through
        // that unique id.
        var shown: TrackEvent? = null
        repeat(400) {
            shown = tracked.events.firstOrNull { it.event == "Tracking Issue Dialog Shown" && it.properties["trainingId"]?.jsonPrimitive?.content == real }
            if (shown == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals("Interrupted", shown!!.properties["type"]!!.jsonPrimitive.content)
        // Properties arrive as JSON primitives, so the boolean is compared as its text.
        assertEquals("false", shown!!.properties["isPowerSaveMode"]!!.jsonPrimitive.content)
    }
}
