package horse.schvung.equilab.duringTraining

import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.sensing.LocationHub
import app.training2.TrainingManager
import app.lannetro.signInNewUser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.sensorHandler.SensorService
import horse.schvung.equilab.models.enums.TrainingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import horse.schvung.equilab.network.App
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration
import kotlin.math.sin

/**
 * A rider's start and ride: a signed-in user with the location permission and the phone's motion
 * sensors starts a dressage training, and the phone's sensors (100 Hz) and GPS (once a second, through
 * Play services' fused location) give [seconds] of riding north. The screen is launched on a display, as a phone shows it (the map that the recording
 * refreshes every 15 s is fitted to it); Robolectric gives an activity a display only when it is launched on one.
 * Returns the recording screen.
 */
private var ride: Pair<TrainingTracker?, ServiceController<SensorService>>? = null

/** The end of a test's ride, as the end of its process: the tracker lets go of its screens and the service stops. */
fun endRide() {
    ride?.let { (tracker, service) -> tracker?.clearListenersAndStopService(); service.destroy() }
    ride = null
}

fun recordRide(seconds: Int = 12): DuringTrainingActivity {
    val app = RuntimeEnvironment.getApplication()
    signInNewUser()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val sensors = listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER)
        .associateWith { ShadowSensor.newInstance(it).also { s -> shadowOf(sensorManager).addSensor(s) } }

    val activity = Robolectric.buildActivity(DuringTrainingActivity::class.java,
        DuringTrainingActivity.createIntent(app, hashMapOf(TrainingType.Dressage.id to true)),
        ActivityOptions.makeBasic().setLaunchDisplayId(ShadowDisplayManager.addDisplay("")).toBundle()).setup().get()
    val serviceIntent = shadowOf(app).nextStartedService
    assertEquals(SensorService::class.java.name, serviceIntent.component?.className)
    ride = App.instance.trackTrainingHandler to Robolectric.buildService(SensorService::class.java, serviceIntent).create().startCommand(0, 1)

    fun event(type: Int, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensors[type]!!).setValues(values)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
    event(Sensor.TYPE_GRAVITY, 0f, 0f, 9.81f)
    event(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f)
    for (second in 0 until seconds) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.0 + second * 0.00003; longitude = 18.0; accuracy = 5f; speed = 3.3f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        repeat(100) {
            event(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 3f * sin(SystemClock.elapsedRealtime() / 1000.0 * 2 * Math.PI * 1.5).toFloat())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }
    // The wall clock, which the tracker's start is read from, stands still while the looper's runs: the start goes back by the ride.
    App.instance.trackTrainingHandler?.startTime = System.currentTimeMillis() - seconds * 1000L
    return activity
}

/** Stop, finish the ride: the intent of the after-training screen that the recording opens. */
fun stopRide(activity: DuringTrainingActivity): Intent {
    activity.findViewById<View>(R.id.stop_button).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class DuringTrainingActivityTest {
    @After fun end() = endRide()

    @Test
    fun recordsTimeDistanceAndMotionPausesAndStopsIntoTheAfterTrainingScreen() {
        val activity = recordRide()
        assertNotEquals("00:00", activity.findViewById<TextView>(R.id.valueTimeTotal).text.toString())
        assertTrue((TrainingManager.state?.tempDistance ?: 0f) > 0f)
        assertTrue(LocationHub.locationBuffer().locations().size >= 12)

        // pause through the sheet, then resume
        activity.findViewById<View>(R.id.pause_play_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pause_row).performClick()
        assertEquals(true, TrainingManager.state?.isPaused)
        activity.findViewById<View>(R.id.pause_play_button).performClick()
        assertEquals(false, TrainingManager.state?.isPaused)
        assertTrue(TrainingManager.training!!.pauses!!.last().endedAt != null)

        val trainingId = TrainingManager.trainingId
        val next = stopRide(activity)
        assertEquals(AfterTrainingActivity::class.java.name, next.component?.className)
        assertEquals(trainingId, next.getStringExtra("trainingId"))
    }

    /** A ride stopped within its first eight seconds is offered for discarding instead of saving. */
    @Test
    fun aRideOfAFewSecondsIsOfferedForDiscarding() {
        val activity = recordRide(seconds = 3)
        activity.findViewById<View>(R.id.stop_button).performClick()
        assertEquals(activity.getString(R.string.during_training_dialog_text_discard_training_text),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    /** On a Pixel with Remote Config's values switch on, the motion is filtered through the whole ride without a crash. */
    @Test
    fun aPixelWithTheValuesSwitchRecordsItsMotion() {
        ShadowBuild.setModel("Pixel 7")
        FirebaseRemoteConfig.publish("values_switch_active", "true")
        FirebaseRemoteConfig.getInstance().run { fetch(0); activate() }
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val activity = recordRide()
            assertEquals(emptyList<Throwable>(), uncaught)
            assertNotEquals("00:00", activity.findViewById<TextView>(R.id.valueTimeTotal).text.toString())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            FirebaseRemoteConfig.publish("values_switch_active", null)
            FirebaseRemoteConfig.getInstance().run { fetch(0); activate() }
        }
    }
}
