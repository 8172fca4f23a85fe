/*
 * Records a riding training on the device: it starts the sensor service, subscribes to the motion,
 * location, timer and detailed-training hubs, and turns their callbacks into gait, distance,
 * speed, accuracy and time updates for registered TrainingListener objects. Each location fix is
 * smoothed and validated, and valid fixes are summed into a distance that leaves out stretches
 * ridden while paused, unless the distance feature flag takes that figure from the
 * detailed-training summary instead. The current training and its recording state live in the
 * shared TrainingManager object, so startTracking must set them up before hub callbacks can use
 * them, and most callbacks return early while the app reports no tracking. In the normal case
 * stopTracking finishes the training, attaches validation flags for motion gaps and GPS quality,
 * saves it and clears state. releaseResources is the cancellation path, which ends tracking
 * without saving.
 */
package horse.schvung.equilab.duringTraining

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.training3.TrainingValidator as RecordingErrorCheck
import app.training3.TrainingCreator as TrainingCompleter
import checks.TrainingErrorCheck
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import app.lannetro.CrashReporter as ErrorLogger
import app.lannetro.AppPrefs
import app.lannetro.AppUtils as TrackingUtils
import app.lannetro.simpleClassName as logTag
import app.lannetro.rounded
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.sensorHandler.SensorService
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.GPSQuality
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.models.local.DialogMessage
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import app.horse.HorseEnergyModel as HorseParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import training.summary.TrainingSummarizer as GaitMetricsCalculator
import org.joda.time.DateTime
import movement.SegmentRecorder as MovementDetector
import app.notify.ReminderScheduler
import sensing.DetailedTrainingHub
import app.sensing.LocationHub
import app.sensing.MotionHub
import app.motion.MotionLogger
import app.tracking.TrainingLocationProcessor
import sensing.SensorSourceHub
import sensing.TrainingTimer
import tracking.SensorCache
import app.training2.TrainingManager
import smoothing.LocationSmoother
import smoothing.LocationValidator
import sources.DeviceMotionSource
import app.training.log.TrainingStorage
import time.Clock
import timing.TimeOffsetCalculator
import tracking.TrackingMovementState
import training.TrainingSession as DetailedTraining
import training.LatLongPoint
import training.Training
import training.TrainingPause
import training.NoMovementListener as TrainingPauseHandler
import training.TrainingPoint
import training.TrainingSession
import training.GaitData
import elrelio.ValidationIssue
import location.stride.DetailedStride
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * When live tracking is enabled, an instance is registered with the no-movement detector, so live
 * tracking hears when the rider stops and moves again.
 */
class TrainingTracker : MovementDetector.MovementListener {

    private val locationManager =
        App.instance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val scope = CoroutineScope(Dispatchers.Main)

    private val locationSmoother = LocationSmoother(0f)
    /**
     * Handed to LocationHub in startListening and also used by locationListener, so buffered and
     * live fixes are shifted by the same offsets.
     */
    val timeOffsetCalculator = TimeOffsetCalculator()
    /**
     * The last fix that passed the NaN and validity checks, and the point each distance step is
     * measured from. Null means no valid fix yet; together with a zero distance, that starts the
     * replay of buffered locations.
     */
    private var lastLocation: Location? = null
    private var lastLocationTime: Long = 0
    private var accumulatedDistance: Float = 0f //Distance in meters
    /**
     * The part of accumulatedDistance ridden while paused; the distance shown is the difference of
     * the two.
     */
    private var pausedDistance: Float = 0f
    /**
     * Sliding windows for averaging. Each is trimmed before the new value is added, so it never
     * holds more than six values.
     */
    private val recentSpeeds = ArrayList<Float>()
    private val recentAccuracies = ArrayList<Double>()
    /**
     * Wall-clock start in milliseconds, set by startTracking and read by buildDiscardDialog; it is
     * null until the first start.
     */
    var startTime: Long? = null
    /**
     * In seconds: a stop at or before this many seconds after the start offers to discard the
     * training.
     */
    private val minDiscardDuration = 8
    /**
     * At most this many buffered locations at stop time is logged as having no GPS values.
     */
    private val minLocationCount = 2
    /**
     * Makes the extreme-altitude report fire at most once for this tracker.
     */
    private var altitudeVarianceExceeded: Boolean = false
    /**
     * Metres between the lowest and highest altitude seen before the report fires.
     */
    private val altitudeVarianceLimit = 100
    private val listeners = arrayListOf<TrainingListener>()
    // Start at the extremes so that the first altitude replaces them
    private var minAltitude: Double = Double.POSITIVE_INFINITY
    private var maxAltitude: Double = Double.NEGATIVE_INFINITY
    /**
     * Starting as moving makes the first no-movement event a real transition, so it gets reported.
     */
    private var movementState = TrackingMovementState.moving
    /**
     * Read once when the tracker is built; changing the flag later has no effect on this instance.
     */
    private val distanceFixEnabled = FeatureFlag.TRACKING_SCREEN_DISTANCE_FIX.enabled()

    /**
     * Callbacks the tracker sends to the screen and other observers. Distance and speed arrive
     * already converted to the user's chosen units, and several of these updates are held back
     * while the recording is paused.
     */
    interface TrainingListener {
        fun onGaitPercentages(walk: Float, trot: Float, canter: Float, tolt: Float)
        fun onMotionValue(value: Double)
        fun onTrainingSaved(training: Training)
        fun onTurnDurations(leftTurnsDuration: Double, rightTurnsDuration: Double)
        fun onSpeedChanged(speed: Double)
        fun onShowBreakHint(show: Boolean)
        fun onLocationUpdate(location: Location)
        fun onTrackingFinished()
        fun onTimeTick(timePassed: Int, timeInTraining: Int)
        fun onTrainingPoints(points: List<TrainingPoint>, latLongs: List<LatLongPoint>)
        fun onGaitDurations(walk: Double, trot: Double, canter: Double, tolt: Double)
        fun onAccuracyChanged(accuracy: Double)
        fun onTrackingCancelled()
        fun onDistanceChanged(distance: Double)
    }

    /**
     * Timer ticks drive the elapsed-time display, a battery log each full minute, and the break
     * hint.
     */
    private val timeListener = object : TrainingTimer.Listener {

        override fun onTick(timePassedInSeconds: Int, timeInTrainingInSeconds: Int) {
            if (!App.instance().isTrainingTracking) return

            for (i in 0 until listeners.size) {
                listeners[i].onTimeTick(timePassedInSeconds, timeInTrainingInSeconds)
            }

            // Log the battery level once per minute
            if (timeInTrainingInSeconds % 60 == 0) {
                // Also fires at second 0, because 0 % 60 is 0.
                logBatteryLevel(timePassedInSeconds)
            }

            // In seconds, the scale on which the pause timestamps are compared.
            val timeNow = Clock.currentTimeMillis() / 1000.0

            // Tell listeners whether the pause state changed less than 16 clock units ago
            val pausedSince =
                timeNow - (TrainingManager.training?.pauses?.lastOrNull()?.let { it.endedAt ?: it.startedAt } ?: 0.0)

            // Example: a pause that ended 10 s ago gives 10, so the hint shows. At 16 s or later,
            // or for a timestamp in the future, it is hidden.
            val valueInvoked = pausedSince < 16.0 && pausedSince >= 0.0
            for (i in 0 until listeners.size) {
                listeners[i].onShowBreakHint(valueInvoked)
            }
        }
    }

    /**
     * Each rebuilt detailed training is stripped of pause points, summarized into the current
     * training and then sent to listeners.
     */
    private val detailedTrainingListener = object : DetailedTrainingHub.Listener {

        override fun onDetailedTraining(detailedTraining: DetailedTraining) {
            if (!App.instance().isTrainingTracking) return

            val trainingManager = TrainingManager
            trainingManager.setTrainingIndex(TrackingUtils.getBatteryLevel(App.instance()))

            var trainingPoints = detailedTraining.training_points.toMutableList()
            var latlongPoints = detailedTraining.nonNanLatlongs.toMutableList()

            // Returns before any summary is computed when no training exists.
            val currentTraining = trainingManager.training ?: return

            // Leave out everything recorded during a pause
            trainingPoints = trainingPoints.filter {
                !TrainingPause.isPausedMoment(it.timestamp, currentTraining)
            }.toMutableList()
            latlongPoints = latlongPoints.filter {
                !TrainingPause.isPausedMoment(it.timestamp, currentTraining)
            }.toMutableList()

            // Pause points were removed above so pause time does not count toward gait totals.
            // This call fills the gait and total values of currentTraining in place, and the reads
            // below rely on it running first.
            computeTrainingMetrics(currentTraining, latlongPoints, trainingPoints)

            val recording = TrainingManager.state
            // While paused, listeners keep the values they last received.
            if (recording != null && !recording.isPaused) {
                val trot = currentTraining.trot.time
                val canter = currentTraining.canter.time
                val walk = currentTraining.walk.time
                val total = currentTraining.total.time
                val tolt = currentTraining.tolt.time
                val leftTurnsDuration = currentTraining.total.leftTurnsDuration
                val rightTurnsDuration = currentTraining.total.rightTurnsDuration
                if (distanceFixEnabled) {
                    // With the flag on, this summary distance replaces the distance summed by
                    // locationListener.
                    TrainingManager.state?.tempDistance = currentTraining.total.distance.toFloat()
                }
                for (i in 0 until listeners.size) {
                    val hundred = 100.0
                    // Example: walk 30 s with total 120 s gives 25. A total of zero gives NaN or
                    // infinity, since Double division does not throw.
                    listeners[i].onGaitPercentages(
                        (hundred * (walk / total)).toFloat(),
                        (trot / total * hundred).toFloat(),
                        (hundred * (canter / total)).toFloat(),
                        (hundred * (tolt / total)).toFloat()
                    )
                    listeners[i].onGaitDurations(walk, trot, canter, tolt)
                    listeners[i].onTrainingPoints(trainingPoints, latlongPoints)
                    listeners[i].onTurnDurations(leftTurnsDuration, rightTurnsDuration)
                    if (distanceFixEnabled) {
                        listeners[i].onDistanceChanged(
                            DistanceLongUnit.chosen().convert(currentTraining.total.distance)
                        )
                    }
                }
            }
        }
    }

    private var motionListener: MotionHub.Listener = object : MotionHub.Listener {
        override fun onMotionValue(value: Double) {
            for (i in 0 until listeners.size) {
                listeners[i].onMotionValue(value)
            }
        }
    }

    /**
     * Uses the sum of the point durations as the summary duration and builds energy parameters
     * from the active horse and the user's weight. The summarizer then writes its results into
     * currentTraining.
     */
    private fun computeTrainingMetrics(
        currentTraining: Training,
        latlongPoints: List<LatLongPoint>,
        trainingPoints: List<TrainingPoint>
    ) {
        var finalDuration = 0.0
        for (trainingPoint in trainingPoints) {
            finalDuration += trainingPoint.duration
        }

        val calculator = GaitMetricsCalculator(latlongPoints, trainingPoints.toMutableList(), finalDuration, null)

        val horse = ActiveHorseHandler.activeHorse
        val userData = DataCache.instance().userData

        // With no active horse, null energy parameters are passed to the summarizer.
        val horseParameters = if (horse != null) {
            HorseParameters(
                horse.weight,
                userData?.weight,
                horse.toolWeight,
                horse.category != HorseCategory.Thoroughbred.getId(),
                horse.type == 2,
                horse.ageInMonths
            )
        } else {
            null
        }

        val errors = ArrayList<GaitMetricsCalculator.SummarizerError>()
        // summarize fills errors instead of throwing. Each entry is reported on its own below.
        calculator.summarize(
            currentTraining,
            GaitMetricsCalculator.EnergyValues(horseParameters, userData?.weight),
            errors
        )

        // Each error is logged on its own with a caller tag. When an error has no extra map, the
        // null-safe plus yields null and no extras are sent.
        if (errors.isNotEmpty()) {
            for (error in errors) {
                ErrorLogger.recordNonFatal(
                    Throwable(error.message),
                    error.extra?.plus("caller" to "TrackTrainingHandler")
                )
            }
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice per event.
     */
    fun addListener(listener: TrainingListener) {
        listeners.add(listener)
    }

    /**
     * For each fix: smooth and validate it, update the distance, then report location, distance,
     * speed, accuracy and the altitude range.
     */
    private var locationListener: LocationListener = object : LocationListener {

        override fun onFlushComplete(requestCode: Int) {}

        override fun onLocationChanged(location: Location) {
            if (!App.instance().isTrainingTracking) return

            lastLocationTime = System.currentTimeMillis()
            val recordedLocations = LocationHub.locationBuffer().locations().toList()
            // Read once per fix, so every point handled for this fix, replayed ones included, is
            // counted as paused or not by the current state.
            val isPaused = TrainingManager.state?.isPaused ?: false

            // Runs only while no distance has been summed and no valid fix is stored, and the
            // buffer holds more than two locations. If no buffered point passes validation,
            // lastLocation stays null and the replay runs again on the next fix.
            if (recordedLocations.size > 2 && accumulatedDistance == 0f && lastLocation == null) {
                // Replay the locations recorded before tracking started
                for (i in 0 until recordedLocations.size) {
                    val recordedLocation = recordedLocations[i]
                    // Here the offset calculator gets the buffered location's time field, while
                    // the live branch below passes elapsed-realtime seconds.
                    val offset = timeOffsetCalculator.offsetAt(recordedLocation.time.toDouble())
                    val point = TrackingUtils.toLocationSampleAt(recordedLocation, recordedLocation.time - offset)
                    val smoothed = locationSmoother.smooth(point)
                    // The smoothed coordinates of each buffered point are written into a copy
                    // of that point.
                    val location = Location(recordedLocation)
                    location.latitude = smoothed.latitude
                    location.longitude = smoothed.longitude
                    val hasNaN = location.latitude.isNaN() || location.longitude.isNaN()
                    if (hasNaN) {
                        ErrorLogger.recordError(
                            Throwable("[!] NaN coordinate in location"),
                            mapOf(
                                "latitude" to location.latitude,
                                "longitude" to location.longitude,
                                "accuracy" to location.accuracy,
                                "speed" to location.speed,
                                "time" to location.time
                            )
                        )
                    }
                    // NaN is checked on the smoothed coordinates, but validity is checked on the
                    // unsmoothed sample.
                    if (!hasNaN && LocationValidator.isValid(point)) {
                        val previous = lastLocation
                        if (previous != null) {
                            // While paused, each valid step is added to both totals, so their
                            // difference, the shown distance, does not grow.
                            accumulatedDistance += location.distanceTo(previous)
                            if (isPaused) {
                                pausedDistance += location.distanceTo(previous)
                            }
                        }
                        lastLocation = location
                    }
                }
            } else {
                // Converts the fix's elapsed-realtime timestamp to seconds before the offset is
                // subtracted.
                val seconds = TrackingUtils.nanosToSeconds(location.elapsedRealtimeNanos)
                val point = TrackingUtils.toLocationSampleAt(location, seconds - timeOffsetCalculator.offsetAt(seconds))
                val smoothed = locationSmoother.smooth(point)
                // Overwrites the incoming Location in place, so everything after this sees the
                // smoothed coordinates.
                location.latitude = smoothed.latitude
                location.longitude = smoothed.longitude
                val hasNaN = location.latitude.isNaN() || location.longitude.isNaN()
                if (hasNaN) {
                    ErrorLogger.recordError(
                        Throwable("[!] NaN coordinate in location"),
                        mapOf(
                            "latitude" to location.latitude,
                            "longitude" to location.longitude,
                            "accuracy" to location.accuracy,
                            "speed" to location.speed,
                            "time" to location.time
                        )
                    )
                }
                if (!hasNaN && LocationValidator.isValid(point)) {
                    val previous = lastLocation
                    if (previous != null) {
                        accumulatedDistance += location.distanceTo(previous)
                        if (isPaused) {
                            pausedDistance += location.distanceTo(previous)
                        }
                    }
                    lastLocation = location
                }
            }

            // Reports the last accepted fix, which is an earlier one when this fix was rejected.
            val currentLocation = lastLocation
            if (currentLocation != null) {
                for (i in 0 until listeners.size) {
                    listeners[i].onLocationUpdate(currentLocation)
                }
            }

            // With the flag off, distance comes from these fix-to-fix sums. tempDistance is
            // updated even while paused, but listeners are not told.
            if (!distanceFixEnabled) {
                TrainingManager.state?.tempDistance = accumulatedDistance - pausedDistance
                val distance = (accumulatedDistance - pausedDistance).toDouble()
                val recording = TrainingManager.state
                if (recording != null && !recording.isPaused) {
                    for (i in 0 until listeners.size) {
                        listeners[i].onDistanceChanged(DistanceLongUnit.chosen().convert(distance))
                    }
                }
            }

            // Average speed over the latest locations
            val speed = location.speed
            // Example: with six speeds stored, the oldest is dropped before the new one is added,
            // so the average covers at most the six latest fixes.
            if (recentSpeeds.size > 5) {
                recentSpeeds.removeAt(0)
            }
            recentSpeeds.add(speed)
            var speedSum = 0f
            for (recentSpeed in recentSpeeds) {
                speedSum += recentSpeed
            }
            val averageSpeed = speedSum / recentSpeeds.size
            TrainingManager.state?.lastSpeed = averageSpeed
            val recording = TrainingManager.state
            // The averaged speed is stored even while paused; only the listener update is skipped.
            if (recording != null && !recording.isPaused) {
                for (i in 0 until listeners.size) {
                    listeners[i].onSpeedChanged(SpeedUnit.chosen().convert(averageSpeed.toDouble()))
                }
            }

            // Average accuracy over the latest locations
            if (recentAccuracies.size > 5) {
                recentAccuracies.removeAt(0)
            }
            recentAccuracies.add(location.accuracy.toDouble())
            var accuracySum = 0.0
            for (recentAccuracy in recentAccuracies) {
                accuracySum += recentAccuracy
            }
            val averageAccuracy = accuracySum / recentAccuracies.size
            // Accuracy is reported whether or not the recording is paused.
            for (i in 0 until listeners.size) {
                listeners[i].onAccuracyChanged(averageAccuracy)
            }

            // Because the extremes start at infinity, the first fix sets both to its own altitude
            // and the range starts at 0.
            minAltitude = minAltitude.coerceAtMost(location.altitude)
            maxAltitude = maxAltitude.coerceAtLeast(location.altitude)
            if (!altitudeVarianceExceeded) {
                val variance = maxAltitude - minAltitude
                // Example: lowest 200 m and highest 305 m give 105, which is above 100, so one
                // non-fatal report is sent with the training id.
                if (variance > altitudeVarianceLimit) {
                    ErrorLogger.recordNonFatal(
                        Throwable("Points with extreme altitude variance detected"),
                        mapOf(
                            "trainingId" to TrainingManager.training?.id,
                            "variance" to variance
                        )
                    )
                    altitudeVarianceExceeded = true
                }
            }
        }

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * Writes the battery level both to the crash log and as a crash key; timePassed only appears
     * in the message.
     */
    fun logBatteryLevel(timePassed: Int) {
        logTag()
        val level = TrackingUtils.getBatteryLevel(App.instance())
        ErrorLogger.log("Battery Level at min $timePassed is: $level")
        ErrorLogger.setCrashKey("Battery Level", TrackingUtils.getBatteryLevel(App.instance()))
    }

    /**
     * Checks if values are missing in the Motion data
     */
    fun hasMissingHalfMotion(sampleCount: Int, timePassed: Double, mostlyTwentyMs: Boolean): Boolean {
        // Checks only trainings longer than five minutes. It expects 50 samples per second when
        // intervals are mostly 20 ms, otherwise 100, and flags fewer than half of that. Example:
        // 600 s at 100 per second needs at least 30000 samples.
        if (timePassed <= 5 * 60) return false
        return sampleCount < timePassed * (if (mostlyTwentyMs) 50 else 100) / 2
    }

    /**
     * Checks if Motion durations are ~20ms, which indicates that values were missed
     */
    fun isMostlyTwentyMs(list: List<Float>, timePassed: Double): Boolean {
        // Intervals outside 19–21 ms are counted as measured. The time they leave uncovered is
        // assumed to be filled with 20 ms intervals when estimating how many intervals there
        // should be.
        val tempDurationList = list.filterNot { it in 19.0f..21.0f }
        val missedValues = 20
        val adjustedCounterList = (timePassed * 1000 - tempDurationList.sum()) / missedValues
        val durationConstantCount = (adjustedCounterList + tempDurationList.size)
        val ranges = list.filter { it in 19.0f..21.0f }

        // Example: 10 s with 250 intervals of 20 ms and 500 of 10 ms gives (10000 − 5000) / 20 =
        // 250, plus 500, so 750 in all. Then 250 / 750 is about 0.33, below 0.5, so the result is
        // false.
        val result = (ranges.size / durationConstantCount >= 0.5)

        return result
    }

    /**
     * The training must exist in TrainingManager before its state's detector and the training are
     * read, and the hubs are subscribed last through startListening.
     */
    fun startTracking(
        horse: String?,
        trainingTypes: HashMap<String, Boolean>?,
        calendarItem: String?,
        liveTrackingEnabled: Boolean,
        writtenText: String?,
        calendarRecurringId: String?,
        trailId: String?,
        activity: Activity
    ) {
        App.instance().startTracking(this)
        // Wall-clock milliseconds, used later by the discard check.
        startTime = Calendar.getInstance().timeInMillis
        val trainingManager = TrainingManager

        // start training
        trainingManager.startTraining(horse, trainingTypes, calendarItem, liveTrackingEnabled, writtenText, calendarRecurringId, trailId)

        if (liveTrackingEnabled) {
            // Asynchronous: the first live location is sent whenever the fused client answers,
            // which may be after startListening has run.
            fetchLastLocation(App.instance()) { location ->
                if (location != null) {
                    LiveTrackingUtilFS.sendLocation(TrackingUtils.toLocationSample(location))
                }
            }
            // Only a live-tracked training sends a first live location and listens for movement and
            // no-movement events.
            trainingManager.state?.noMovementDetector?.addListener(this)
        }

        val training = trainingManager.training
        if (training != null) {
            // The pause handler is registered whenever a training exists, live-tracked or not.
            trainingManager.state?.noMovementDetector?.addListener(TrainingPauseHandler(training))
        }

        startListening()
    }

    /**
     * Starts the foreground sensor service and attaches this tracker's listeners to the static
     * hubs.
     */
    fun startListening() {
        val intent = Intent(App.instance(), SensorService::class.java)
        App.instance().startForegroundService(intent)

        // Each session records into its own motion logger and location processor, which take the
        // writers of the training just started.
        MotionHub.store = MotionLogger()
        LocationHub.recorder = TrainingLocationProcessor()
        MotionHub.listeners().add(motionListener)
        LocationHub.listeners.add(locationListener)
        TrainingTimer.listeners().add(timeListener)
        DetailedTrainingHub.listeners().add(detailedTrainingListener)
        // The service refreshes the sensor data every 15 s; each refresh rebuilds the detailed training
        SensorCache.listeners.add { DetailedTrainingHub.detailedTraining(false) }
        // Must be the same calculator that locationListener uses, so buffered and live times share
        // one set of offsets.
        LocationHub.setTimeOffsetCalculator(timeOffsetCalculator)
        SensorSourceHub.setSource(DeviceMotionSource())
    }

    /**
     * Order: capture motion samples, compute ridden time, get the final detailed training, read
     * the locations, stop the service, flush the writers, complete the training, add the
     * validation flags, save, notify and clear. Returns null without saving when there is no
     * training or no detailed training.
     */
    fun stopTracking(trainingEndDate: Date): Training? {
        val trainingManager = TrainingManager
        trainingManager.phase = TrainingManager.TrainingPhase.AfterTraining

        val eventProps = Bundle()
        eventProps.putString("trainingId", trainingManager.training?.id)
        AnalyticsEvent.trackingStopped.log(eventProps)

        // Copied before the sensor service is stopped.
        val motionSamples = ArrayList(App.instance().getTrainingDetector()?.getRecentSamples() ?: emptyList())

        // get training
        val currentTraining = trainingManager.training ?: return null

        val total = GaitData()
        val trainingStart = DateTime(currentTraining.date.toDate()).millis
        // Example: trainingEndDate 1,800,000 ms after the start with 300 s paused gives (1800000 −
        // 300000) / 1000 = 1500 s of ridden time.
        total.time = (trainingEndDate.time - trainingStart - currentTraining.totalPausedTime() * 1000) / 1000.0
        currentTraining.total = total

        val detailedTraining = DetailedTrainingHub.detailedTraining(true)
        // On this path the training stays unsaved and the tracking state is not cleared.
        if (detailedTraining == null) {
            ErrorLogger.recordNonFatal(Throwable("detailed training null"))
            return null
        }

        val latLongs = detailedTraining.nonNanLatlongs.toList()
        // Points without a p value count as 0. An empty list averages to NaN, which toInt turns
        // into 0.
        val averageAccuracy = latLongs.map { it.p ?: 0f }.average()
        currentTraining.gpsQuality = GPSQuality.fromAccuracy(averageAccuracy).ordinal
        currentTraining.locationAccuracyAverage = averageAccuracy.toInt()
        val firstPoint = latLongs.firstOrNull()
        if (firstPoint != null) {
            currentTraining.latitude = firstPoint.latitude
            currentTraining.longitude = firstPoint.longitude
        }
        detailedTraining.id = currentTraining.id
        // Both ids are set to the training id, so the detailed record can be found from the
        // training.
        currentTraining.detailedTrainingId = currentTraining.id
        currentTraining.isManualTraining = false

        // The buffer is read before the service is stopped.
        val locations = LocationHub.locationBuffer().locations()
        stopSensorService()

        // The writers are flushed and closed before the training is completed and saved.
        TrainingManager.state?.motionWriter?.flushAndClose()
        TrainingManager.state?.stepWriter?.flushAndClose()
        TrainingManager.state?.locationWriter?.flushAndClose()
        TrainingManager.state?.filteredLocationWriter?.flushAndClose()

        val finishedTraining = TrainingCompleter().fillTraining(detailedTraining, currentTraining)

        val sampleIntervals = App.instance().getTrainingDetector()?.sampleIntervals?.toList() ?: emptyList()
        val recorderIssues = App.instance().getTrainingDetector()?.validationIssues ?: emptySet()
        val recorderErrors = App.instance().getTrainingDetector()?.errors
        if (recorderErrors != null) {
            for (error in recorderErrors) {
                ErrorLogger.recordNonFatal(error)
            }
        }

        // The 20 ms result feeds both the drop check and the half-motion check, so it is computed
        // first.
        val mostlyTwentyMs = isMostlyTwentyMs(sampleIntervals, finishedTraining.total.time)
        if (mostlyTwentyMs) {
            finishedTraining._error[ValidationIssue.MOSTLY_20_MS.id] = true
        }
        val motionDropIssue = determineMotionDropQuality(sampleIntervals, mostlyTwentyMs)
        if (motionDropIssue != null) {
            finishedTraining._error[motionDropIssue.id] = true
        }
        if (hasMissingHalfMotion(
                App.instance().getTrainingDetector()?.stepCount ?: 0,
                finishedTraining.total.time,
                mostlyTwentyMs
            )
        ) {
            finishedTraining._error[ValidationIssue.HALF_MOTION_VALUES_MISSING.id] = true
        }
        for (issue in recorderIssues) {
            finishedTraining._error[issue.id] = true
        }
        val gpsIssue = determineGpsQuality(locations)
        if (gpsIssue != null) {
            finishedTraining._error[gpsIssue.id] = true
        }
        // Merged last, so these values win over any flags set above under the same key.
        val errors = collectErrors(trainingStart, finishedTraining, motionSamples, locations)
        finishedTraining._error.putAll(errors)

        TrainingStorage(App.instance()).saveTraining(finishedTraining, finishedTraining.id)
        // Each listener gets the saved training before the finished call. The list is then
        // emptied, so later hub callbacks reach no one.
        for (listener in listeners) {
            listener.onTrainingSaved(finishedTraining)
            listener.onTrackingFinished()
        }
        listeners.clear()
        App.instance().clearTrainingState()
        ReminderScheduler().scheduleSaveTrainingReminder()

        val trainingTypeEvents = finishedTraining.trainingTypes?.map { entry ->
            TrainingType.getWithKey(entry.key)?.eventName
        } ?: ArrayList()

        val horse = ActiveHorseHandler.activeHorse
        // Tolt duration is sent only for Icelandic horses and is null otherwise.
        val isIcelandic = horse != null && horse.isIcelandic

        SegmentAnalyticsEvent.TrackingEnded.trackEvent(
            mutableMapOf(
                "horse_id" to finishedTraining.horse,
                "training_type" to trainingTypeEvents,
                "safety_tracking" to TrackingUtils.isSettingEnabled(),
                "audio_stats" to LanneTroSetting.getSavedSetting().audioFeedback,
                "duration" to finishedTraining.total.time.rounded,
                "gps_accuracy" to averageAccuracy.rounded,
                "gait_durations" to mapOf(
                    "stand" to finishedTraining.stand.time.rounded,
                    "walk" to finishedTraining.walk.time.rounded,
                    "trot" to finishedTraining.trot.time.rounded,
                    "canter" to finishedTraining.canter.time.rounded,
                    "tolt" to if (isIcelandic) finishedTraining.tolt.time.rounded else null
                ),
                "distance" to finishedTraining.total.distance.rounded,
                "training_id" to finishedTraining.id,
                "safety_alarm_enabled" to (TrackingUtils.isSettingEnabled() && AppPrefs.noMovementNotificationEnabled)
            )
        )

        // Dates before a fixed cutoff, parsed in US month/day/year form, are logged with debug
        // info; the training is still returned.
        if (finishedTraining.date.toDate().before(SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("01/01/2000"))) {
            ErrorLogger.recordNonFatal(
                Throwable("Training with extremely incorrect date on tracking ended"),
                TrackingUtils.buildDateDebugInfo(finishedTraining)
            )
        }

        // Reset so the next session does not start with a distance carried over.
        TrainingManager.state?.tempDistance = 0f

        return finishedTraining
    }

    override fun onMovementResumed(resumedMovingAt: Date) {
        setMovingState()
    }

    /**
     * Ignored while paused. Live tracking hears only a change from no movement to moving, so
     * repeated resume events send nothing.
     */
    fun setMovingState() {
        if (TrainingManager.state?.isPaused == true) return

        if (movementState == TrackingMovementState.noMovement) {
            movementState = TrackingMovementState.moving
            // Live tracking: movement state
            if (TrackingUtils.isSettingEnabled()) {
                LiveTrackingUtilFS.setMoving(true)
            }
        }
        movementState = TrackingMovementState.moving
    }

    override fun onNoMovement(stoppedMovingAt: Date) {
        setNoMovementState(stoppedMovingAt)
    }

    /**
     * The same transition rule in the other direction; the stop time passed on comes from the
     * detector event.
     */
    fun setNoMovementState(date: Date) {
        if (TrainingManager.state?.isPaused == true) return

        if (movementState == TrackingMovementState.moving) {
            movementState = TrackingMovementState.noMovement
            // Live tracking: movement state
            if (TrackingUtils.isSettingEnabled()) {
                LiveTrackingUtilFS.reportStopped(date)
            }
        }
    }

    /**
     * Cancellation path: listeners get onTrackingCancelled, then they are detached, the service is
     * stopped and the writers are closed without the training being saved.
     */
    fun releaseResources() {
        for (listener in listeners) {
            listener.onTrackingCancelled()
        }
        listeners.clear()
        this.clearListenersAndStopService()
        // Closes the underlying writer fields directly instead of calling flushAndClose as
        // stopTracking does.
        TrainingManager.state?.stepWriter?.writer?.close()
        TrainingManager.state?.motionWriter?.writer?.close()
        TrainingManager.state?.locationWriter?.writer?.close()
        TrainingManager.state?.filteredLocationWriter?.writer?.close()
        App.instance().clearTrainingState()
    }

    fun clearListenersAndStopService() {
        listeners.clear()
        stopSensorService()
    }

    fun stopSensorService() {
        val intent = Intent(App.instance(), SensorService::class.java)
        App.instance().stopService(intent)
    }

    /**
     * When the last listener leaves, the coroutine scope is cancelled, and a cancelled scope
     * cannot be used again by this tracker.
     */
    fun removeListener(listener: TrainingListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            scope.cancel()
        }
    }

    fun collectErrors(
        trainingStart: Long,
        currentTraining: Training,
        motionSamples: List<DetailedStride>,
        locations: ArrayList<Location>
    ): Map<String, Boolean> {
        // The duration handed to the validator runs from the training start to the moment of this
        // call. The training check is merged afterwards, so its values replace any flags under the
        // same key.
        val errors = RecordingErrorCheck(
            locations,
            DateTime(trainingStart),
            (Calendar.getInstance().timeInMillis - trainingStart) / 1000.0,
            motionSamples
        ).flags
        errors.putAll(TrainingErrorCheck(currentTraining).errors())
        if (errors.isNotEmpty()) {
            AnalyticsEvent.errorTraining.log()
        } else {
            AnalyticsEvent.noErrorTraining.log()
        }
        return errors
    }

    fun determineMotionDropQuality(list: List<Float>, mostlyTwentyMs: Boolean): ValidationIssue? {
        // Intervals are in milliseconds. Example: with a 10 ms default, 100 gaps of 70 ms count
        // 7000 − 1000 = 6000 ms missed, which is above 5000, so the result is MINOR_MOTION_DROPS.
        val defaultValue = if (mostlyTwentyMs) 20 else 10
        val tempDurationList = list.filter { it > (defaultValue + 5) }

        val missedValues = tempDurationList.sum() - (tempDurationList.size * defaultValue)

        return if (missedValues > 60 * 1000) {
            ValidationIssue.MAJOR_MOTION_DROPS
        } else if (missedValues > 5 * 1000) {
            ValidationIssue.MINOR_MOTION_DROPS
        } else {
            null
        }
    }

    fun determineGpsQuality(locations: ArrayList<Location>): ValidationIssue? {
        if (locations.size < 100) {
            return null
        }
        var totalGpsAccuracy = 0.0
        locations.forEach { location ->
            totalGpsAccuracy += location.accuracy
        }
        // The total is rounded before the integer division, so the average is truncated. Example:
        // 150 fixes with a total of 3300 give 22, which falls in the second range and returns
        // POOR_GPS.
        val avgGpsAccuracy = totalGpsAccuracy.roundToInt() / locations.size

        // Any average outside both ranges falls through to TERRIBLE_GPS.
        val range1 = 0..20
        val range2 = 21..50

        return if (avgGpsAccuracy in range1) {
            // case: No error
            null
        } else if (avgGpsAccuracy in range2) {
            ValidationIssue.POOR_GPS
        } else {
            // case: High Error
            ValidationIssue.TERRIBLE_GPS
        }
    }

    /**
     * Returns null when no tracker is running. Otherwise a dialog is built only for a stop within
     * eight seconds of the start; too few locations is only logged.
     */
    fun buildDiscardDialog(): DialogMessage? {
        val locations = LocationHub.locationBuffer().locations()
        // No dialog without a running tracker
        if (App.instance().getTrackTrackingHandler() == null) return null

        var dialogMessage: DialogMessage? = null
        val trainingManager = TrainingManager
        val trainingStartTime = startTime ?: 0L
        val eventProps = Bundle()
        eventProps.putString("trainingId", trainingManager.training?.id)
        // test duration
        if (Calendar.getInstance().timeInMillis - trainingStartTime <= minDiscardDuration * 1000L) {
            // Example: a stop 5 s after the start shows the discard dialog. With startTime null
            // the start counts as 0, the elapsed time is huge, and no dialog is built.
            AnalyticsEvent.trackingStoppedNoTime.log(eventProps)
            dialogMessage = DialogMessage(
                App.instance().getString(R.string.during_training_dialog_title_discard_training),
                App.instance().getString(R.string.during_training_dialog_text_discard_training_text)
            )
        } else if (locations.size <= minLocationCount) {
            // In this case the method logs but still returns null.
            AnalyticsEvent.trackingStoppedNoLocations.log(eventProps)
            ErrorLogger.log("Couldn't get any values from the gps")
        }
        return dialogMessage
    }

    private fun invokeCallbackWithResult(
        callback: (Location?) -> Unit,
        task: Task<Location>
    ) {
        // A failed task gives null, and a successful one can also yield null when no last location
        // is known.
        callback.invoke(if (task.isSuccessful) task.result else null)
    }

    fun fetchLastLocation(context: Context, callback: (Location?) -> Unit) {
        // Either permission is enough. Without both, the callback runs at once with null;
        // otherwise it runs later, when the task completes.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                invokeCallbackWithResult(callback, task)
            }
        } else {
            callback.invoke(null)
        }
    }

    companion object
}
