/*
 * A foreground service that, while a training runs, feeds motion sensor samples and fused location
 * fixes into the shared MotionHub and LocationHub, or replays recorded data through MockPlayback
 * when MockSettings.useTestTraining is set. onCreate registers the screen-off receiver and takes a
 * partial wake lock, and onStartCommand posts the foreground notification before starting the
 * timer, sensors and location updates (or the replay) and a 15-second notification loop. Each
 * sensor event goes through OrientationListener and MotionProcessor, NaN values are replaced by
 * zero, and the result is published. A first NaN or the first detectShake hit re-registers the
 * sensors as SumOfAccelerometerForce. onDestroy stops the loops through the running flag, clears
 * shared listener lists, reports NaN and delay counts, and cancels any leftover notification.
 */
package horse.schvung.equilab.duringTraining.sensorHandler

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import motion.MotionProcessor
import motion.MotionSensorType

import horse.schvung.equilab.network.App

import java.util.Calendar

import app.mock.MockPlayback

import app.training2.TrainingManager

import tracking.TimestampedLocation

import location.stride.MotionSample

import app.lannetro.AppPrefs
import app.lannetro.CrashReporter
import app.lannetro.simpleClassName
import app.lannetro.MockSettings

import app.motion.OrientationListener
import app.motion.SensorRestartReceiver
import app.motion.ShakeDetector

import notification.ForegroundNotifier

import app.sensing.LocationHub
import app.sensing.MotionHub
import tracking.SensorBuffer
import tracking.SensorCache
import tracking.SplitTracker

class SensorService : Service() {
    /**
     * Set to false in onDestroy; both Handler loops check it on each tick and stop rescheduling
     * once it is false.
     */
    private var running = true
    private var locationClient: FusedLocationProviderClient? = null
    private var sensorManager: SensorManager? = null
    private val motionProcessor = MotionProcessor()
    private val delayTracker = ShakeDetector()
    /**
     * Set only on the first NaN sample, so the NaN restart happens at most once; nanRecovered
     * becomes true when a non-NaN sample arrives afterwards, and both are reported in onDestroy.
     */
    private var nanDetected = false
    private var nanRecovered = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Gets one entry per sensor registered, so the same listener object can appear several times.
     */
    private val listeners = mutableListOf<SensorEventListener>()

    /**
     * True from the start of mock replay until PauseTimeHandler runs; the pausable forwarders drop
     * events while it is true.
     */
    private var paused = false

    private val screenOffReceiver =
        SensorRestartReceiver()
    private var foregroundNotifier: ForegroundNotifier? = null
    private val motionFilter =
        OrientationListener()
    /**
     * One instance is kept so that removeLocationUpdates in releaseAll gets the same callback that
     * was registered.
     */
    private val locationCallback = LocationCallbackForwarder()
    @SuppressLint("InvalidWakeLockTag")
    private fun acquireWakeLock() {
        val powerManager: PowerManager =
            getSystemService(POWER_SERVICE) as PowerManager
        // Any lock that is still held is released first, so a second call does not leave the
        // earlier lock held.
        releaseWakeLock()
        wakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, simpleClassName())
        // 840 minutes is 14 hours; after that timeout the system releases the lock even if
        // releaseWakeLock is never called.
        wakeLock?.acquire(840L * 60 * 1000L /*14 hours*/)
        if (wakeLock?.isHeld == true) {
            CrashReporter.log("WakeLock is held")
        } else {
            CrashReporter.log("WakeLock is not held. Even after acquiring")
        }
    }

    /** Returns world coordinate force if all required sensors exist, if not return combined accelerometer */
    private fun selectSensorType(): MotionSensorType {
        // If any one of the four sensors is missing, for example a device without TYPE_GRAVITY,
        // the plain accelerometer-sum type is chosen.
        if (!hasRequiredSensors()) return MotionSensorType.SumOfAccelerometerForce
        return MotionSensorType.WorldCoordForce
    }

    /** Returns true if the device has all the sensors needed to provide reliable motion data*/
    private fun hasRequiredSensors(): Boolean {
        val manager =
            App.instance
                .getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val hasGravity = manager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
        val hasMagField = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
        val hasLinear = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null
        val hasAccelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

        // All four sensors must exist; a device with only accelerometer and magnetometer returns
        // false.
        return hasGravity && hasMagField && hasLinear && hasAccelerometer
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(p0: Intent?): IBinder? = null

    override fun onDestroy() {
        // Set before teardown so that pending Handler runnables exit on their next tick.
        running = false
        unregisterReceiver(screenOffReceiver)
        releaseAll()
        releaseWakeLock()
        stopForeground(true)
        CrashReporter.log("SensorService OnDestroy")
        // Only reported if detectShake fired at least once during the session.
        if (delayTracker.getShakeCount() > 0) {
            CrashReporter.recordNonFatal(
                Throwable("Motion delays in training was found"),
                mapOf("Amount of delays:" to delayTracker.getShakeCount()))
        }
        if (nanDetected) {
            CrashReporter.recordNonFatal(
                Throwable("Motion sensor returned NaN value"),
                mapOf(
                    "Phone model" to Build.MODEL,
                    "Phone brand" to Build.BRAND,
                    "Restart did help" to nanRecovered,
                    "TrainingID" to TrainingManager.trainingId))
        }

        // The notification ID is stored only on API 28 and higher in onStartCommand, so the
        // leftover check is limited to those versions. Any active notification with that ID is
        // cancelled and recorded as non-fatal, and the stored ID is then reset to 0.
        if (Build.VERSION.SDK_INT >= 28) {
            val notificationId =
                AppPrefs.duringTrainingNotificationID

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val activeNotifications = notificationManager.activeNotifications

            for (notification in activeNotifications) {
                if (notification.id == notificationId) {
                    notificationManager.cancel(notification.id)
                    CrashReporter.recordNonFatal(
                        Throwable("Notification was not removed when stopForground was called"))
                }
            }
            AppPrefs.duringTrainingNotificationID = 0
        }

        super.onDestroy()
    }

    override fun onCreate() {
        // From API 33 the overload taking RECEIVER_NOT_EXPORTED is used; older versions register
        // without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(
                screenOffReceiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }
        // Taken in onCreate, so the lock is already held before onStartCommand starts sensors and
        // location updates.
        acquireWakeLock()
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashReporter.log("SensorService onStartCommand")

        locationClient = LocationServices.getFusedLocationProviderClient(this)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // The process ID is used as the notification ID; onDestroy reads it back from AppPrefs to
        // find a notification that stopForeground left behind.
        val notificationId = Process.myPid()
        if (Build.VERSION.SDK_INT >= 28) {
            AppPrefs.duringTrainingNotificationID = notificationId
        }
        foregroundNotifier =
            ForegroundNotifier(
                this,
                notificationId)

        // On API 29 and higher the service is started with the location foreground type.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(
                notificationId,
                foregroundNotifier!!.buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(notificationId, foregroundNotifier!!.buildNotification())

        // In mock mode real sensors, location and the timer are not started here; the timer is
        // started later by PauseTimeHandler.
        if (MockSettings.useTestTraining) {
            startPauseAwareMonitoring()
        } else {
            startTimer()
            startMotionSensors()
            startLocationUpdates()
        }
        startNotificationUpdates()
        // If the system kills the service, it is not recreated until a new start request arrives.
        return START_NOT_STICKY
    }

    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            wakeLock = null
        }
    }
    /**
     * Unregisters every sensor listener and clears MotionHub.trainingListeners, which removes the
     * listener added by startMotionSensors, then registers again; a null type falls back to
     * selectSensorType.
     */
    private fun restartSensors(sensorType: MotionSensorType?) {
        CrashReporter.log("Motion sensors was restarted")
        listeners.forEach { sensorManager?.unregisterListener(it) }
        listeners.clear()
        MotionHub.trainingListeners.clear()
        startMotionSensors(sensorType)
    }

    private fun startPauseAwareMonitoring() {
        if (!MockSettings.useTestTraining) return

        paused = true

        MockPlayback.replay(
            MockSettings.nrOfTestLaps,
            MotionEventForwarder,
            ActionEventForwarder,
            PauseTimeHandler())
    }

    private fun startLocationUpdates() {
        // Returns without requesting updates only when both fine and coarse location are denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Requests fixes every 1000 ms at high accuracy; with a null looper, callbacks arrive on
        // the calling thread's looper, which is the main thread here.
        val requestLocation = LocationRequest()
        requestLocation.interval = 1000
        requestLocation.fastestInterval = 1000
        requestLocation.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        locationClient?.requestLocationUpdates(requestLocation, locationCallback, null)
    }
    private fun startMotionSensors(sensorType: MotionSensorType? = null) {
        CrashReporter.log("Starting motion sensors")

        val useSensorType = sensorType ?: selectSensorType()
        // When MotionHub signals a training update, the sensors are re-registered with the type
        // chosen here.
        val listener1 =
            object : MotionHub.TrainingListener {
                override fun onTrainingUpdate() {
                    restartSensors(useSensorType)
                }
            }
        MotionHub.trainingListeners.add(listener1)

        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(sensorEvent: SensorEvent) {
                    motionFilter.handleSensorEvent(sensorEvent)
                    var sample = motionProcessor.process(useSensorType, sensorEvent)

                    if (sample != null) {
                        val amplitude = sample.value

                        // On the first NaN the sensors restart with the accelerometer sum, while
                        // this sample is still zeroed and published below.
                        if (amplitude.isNaN() && !nanDetected) {
                            nanDetected = true
                            restartSensors(MotionSensorType.SumOfAccelerometerForce)
                        } else if (!amplitude.isNaN() && nanDetected) {
                            nanRecovered = true
                        }

                        // NaN is replaced by 0f, so MotionHub subscribers never receive NaN.
                        if (amplitude.isNaN()) {
                            sample = sample.copy(value = 0f)
                        }

                        MotionHub.publishMotion(sample)

                        // Only the first detection restarts the sensors; a second detection makes
                        // the count 2 and is skipped.
                        if (delayTracker.detectShake(sample) && delayTracker.getShakeCount() == 1)
                            restartSensors(MotionSensorType.SumOfAccelerometerForce)
                    }
                }

                override fun onAccuracyChanged(p0: Sensor?, p1: Int) {}
            }

        // One listener is registered for every sensor of the type, at a 10000 µs period, which is
        // about 100 Hz.
        useSensorType.getSensors(this).forEach { sensor ->
            CrashReporter.log("Added listener for sensor: ${sensor.name}")
            CrashReporter.log("Sensor vendor: ${sensor.vendor}")
            CrashReporter.log("Sensor version: ${sensor.version}")
            sensorManager?.registerListener(listener, sensor, 10000)
            listeners.add(listener)
        }
    }

    /**
     * A null startMillis uses TrainingManager.trainingAge as the start time in epoch milliseconds.
     * The first tick comes after 1 s, and the loop ends once isStarting or running is false.
     */
    private fun startTimer(startMillis: Long? = null) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    if (!TrainingManager.isStarting || !running) return

                    // Rescheduling happens before the time is computed, giving about one tick per
                    // second.
                    handler.postDelayed(this, 1000)

                    val startTime = startMillis ?: TrainingManager.trainingAge

                    val timePausing =
                        TrainingManager.training?.totalPausedTime() ?: 0.0
                    val age = Calendar.getInstance().timeInMillis - startTime

                    // Paused time is taken in seconds and subtracted. For example, an age of
                    // 125000 ms with 5.0 s paused gives (125000−5000)/1000 = 120 s, which is shown
                    // as 2 min 0 s.
                    val sec =
                        (((age.toDouble() - (timePausing * 1000)) / 1000)).toInt()
                    val min = sec / 60
                    val remainingSeconds = sec % 60
                    // When state is null the comparison is false, so neither SplitTracker nor the
                    // notification is updated.
                    if (TrainingManager.state?.isPaused == false) {
                        SplitTracker.updateTime(
                            min,
                            remainingSeconds)

                        foregroundNotifier?.updateTime(
                            min,
                            remainingSeconds)
                    }
                }
            },
            1000)
    }

    private fun startNotificationUpdates() {
        // Every 15 s this refreshes SensorCache and puts tempDistance, or 0f without a state, into
        // the notification.
        val timer = Handler(Looper.getMainLooper())

        timer.postDelayed(
            object : Runnable {
                override fun run() {
                    if (!running) return

                    timer.postDelayed(this, 15 * 1000)
                    SensorCache.refresh()
                    foregroundNotifier?.updateDistance(TrainingManager.state?.tempDistance ?: 0f)
                }
            },
            15 * 1000)
    }

    /**
     * Clears listener lists held by shared objects, so subscribers registered elsewhere are
     * removed as well.
     */
    private fun releaseAll() {
        if (MockSettings.useTestTraining) MockPlayback.stop()
        listeners.forEach { sensorManager?.unregisterListener(it) }
        locationClient?.removeLocationUpdates(locationCallback)
        SensorCache.listeners.clear()
        SplitTracker.listeners.clear()
        LocationHub.listeners.clear()
        MotionHub.motionListeners.clear()
        MotionHub.trainingListeners.clear()
        SensorBuffer.listeners.clear()
    }

    /**
     * Forwards every location in a batched result to LocationHub in the order received.
     */
    private class LocationCallbackForwarder: LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            for (location in locationResult.locations) {
                LocationHub.dispatchLocation(location)
            }
        }
    }

    /**
     * Passed to MockPlayback.replay; unlike the pausable forwarders, it ignores the paused flag.
     */
    private object MotionEventForwarder : (MotionSample) -> Unit {
        override fun invoke(motionEvent: MotionSample) {
            MotionHub.publishMotion(motionEvent)
        }
    }
    private object ActionEventForwarder : (TimestampedLocation) -> Unit {
        override fun invoke(actionEvent: TimestampedLocation) {
            LocationHub.recorder.addLocation(actionEvent)
        }
    }

    //Forward motion and actions events to the mocksensor framework that their is a delay
    private inner class PauseTimeHandler : (Long) -> Unit{
        /**
         * Ends the paused phase and backdates the timer start by delayMillis. For example, with
         * delayMillis 3000 the first tick 1 s later sees an age of 4000 ms, so it shows 0 min 4 s
         * minus any paused time. It then starts the pausable motion and location streams.
         */
        override fun invoke(delayMillis: Long) {
            paused = false
            //Offset the session milliseconds to get the correct delta start time
            startTimer(Calendar.getInstance().timeInMillis - delayMillis)
            if (MockSettings.useTestTraining){
                MockPlayback.startMotionUpdates(PausableMotionForwarder())
                MockPlayback.startLocationUpdates(PausableActionForwarder())
            }
        }

        /**
         * Drops samples while paused is true; paused is only set to true in
         * startPauseAwareMonitoring.
         */
        private inner class PausableMotionForwarder : (MotionSample) -> Unit {
            override fun invoke(motionEvent: MotionSample) {
                if (!paused) MotionHub.publishMotion(motionEvent)
            }
        }
        private inner class PausableActionForwarder : (TimestampedLocation) -> Unit {
            override fun invoke(actionEvent: TimestampedLocation) {
                if (!paused) LocationHub.recorder.addLocation(actionEvent)
            }
        }
    }
}
