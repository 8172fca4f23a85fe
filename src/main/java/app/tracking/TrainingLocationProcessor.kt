/*
 * Rebases timestamped fixes onto a shared training start and hands them to a background worker.
 * addLocation resolves the start, stamps each fix with its time since start, keeps the raw
 * Location and queues a sample, and its first call starts the worker. The worker records each
 * sample, may hold early samples in a five-point window until isWindowStable passes or a fallback
 * limit runs out, then passes them to logPoint, which feeds the detectors, session store and live
 * tracking.
 */
package app.tracking

import android.location.Location
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import location.stride.LocationCustom
import tracking.TimestampedLocation
import horse.schvung.equilab.duringTraining.LiveTrackingUtilFS
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.App
import time.Clock
import app.training2.TrainingManager
import java.util.concurrent.LinkedBlockingQueue

class TrainingLocationProcessor {

    /**
     * -1.0 means no start has been resolved yet; resolveStartTime replaces it on the first fix.
     */
    private var startTimestamp: Double = -1.0
    val locations = ArrayList<Location>()

    // THREADING
    private val pendingPoints = LinkedBlockingQueue<LocationCustom>()
    /**
     * Loops forever; an interrupt during take is reported and the loop carries on, so the thread
     * never ends by itself.
     */
    private val processor =
        Runnable {
            while (true) {
                try {
                    val point = pendingPoints.take()
                    // Every point is recorded before filtering, so points discarded below still
                    // reach the writer.
                    TrainingManager.instance.state?.locationWriter?.recordLocation(point, null)
                    if (discardingInitial) {
                        // Hold back the first points until a full window is stable or the fallback limit is passed
                        if (window.size < windowSize) {
                            window = window + point
                            continue
                        }
                        // Checked only once the window is full; each unstable check drops the
                        // oldest point and bumps fallbackCount, so once it passes 20 the window
                        // flushes regardless.
                        discardingInitial =
                            !isWindowStable(window) && fallbackCount <= maxFallbackCount
                        if (discardingInitial) {
                            window = window.drop(1) + point
                            fallbackCount++
                        } else {
                            window.forEach { logPoint(it) }
                            logPoint(point)
                        }
                    } else {
                        logPoint(point)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    CrashReporter.recordNonFatal(Throwable("Completion Interrupted", e))
                }
            }
        }
    /**
     * Started from addLocation, so the lambda runs only after the window and flag fields declared
     * below are initialised.
     */
    private val worker = Thread(processor)

    private val windowSize = 5
    private var window = listOf<LocationCustom>()
    private var discardingInitial: Boolean = FeatureFlag.DISCARD_INITAL_INACCURATE_LOCATIONS.enabled()
    private var fallbackCount = 0
    private val maxFallbackCount = 20

    // Stable means no point is less accurate than 50 and consecutive points lie closer than 20 to each other
    fun isWindowStable(window: List<LocationCustom>): Boolean =
        window.indices.all { i ->
            val accuracy = window[i].accuracy
            // A null accuracy passes, and the last point is checked only for accuracy. Accuracies
            // 10, 30, 60 fail on the third.
            !(accuracy != null && accuracy > 50f) &&
                (i + 1 >= window.size || window[i].distanceTo(window[i + 1]) < 20.0)
        }

    fun resolveStartTime(candidate: Double): Double {
        if (startTimestamp == -1.0 &&
            TrainingManager.instance.state?.timeForLoc == null
        ) {
            // If trainingAge is 120000 ms behind the clock, passed time is 120 s; candidate 5000
            // gives start 4880, so the first fix sits at 120 s.
            val passedTimeSinceStart = (Clock.currentTimeMillis().toDouble() - TrainingManager.instance.trainingAge) / 1000.0
            val beyondTrainingStart = candidate > passedTimeSinceStart
            CrashReporter.log("LocationValue timestampsecond $candidate")
            CrashReporter.log("Passed time since start $passedTimeSinceStart")

            return (if (beyondTrainingStart)candidate- passedTimeSinceStart else candidate)
                .also {
                    TrainingManager.instance.state?.timeForLoc = it
                    startTimestamp = it
                }
        }

        // Reuse a start already stored in the training state when this instance has none.
        if (startTimestamp == -1.0 && TrainingManager.instance.state?.timeForLoc != null) {
            startTimestamp = TrainingManager.instance.state?.timeForLoc ?:  0.0
        }
        return startTimestamp
    }

    fun addLocation(locationValue: TimestampedLocation) {
        val startTime = resolveStartTime(locationValue.timestamp)
        val location = locationValue.location
        val timeSinceStart = (locationValue.timestamp - startTime)
        // Overwrites the caller's Location time with milliseconds since start, e.g. 120.5 s
        // becomes 120500.
        location.time = (1000 * timeSinceStart).toLong()
        val locationPoint =
            AppUtils.toLocationSampleAt(
                l = location,
                newTimestamp = timeSinceStart
            )
        locations.add(location)
        try {
            pendingPoints.put(locationPoint)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        if (!worker.isAlive) {
            worker.start()
        }
    }

    fun logPoint(location: LocationCustom) {
        if (location.time  > 0.0) {

            // Step 1: Update the training detector
            App.instance.getTrainingDetector()?.addLocation(location.time, location.speed?.toDouble() ?: -1.0)

            val state = TrainingManager.instance.state
            // A null state is reported, but the point still goes to the session store; only the
            // no-movement detector is skipped.
            if (state == null) {
                CrashReporter.recordNonFatal(Throwable("TrainingState was null in locationLogger."))
            }

            // Step 2: Add the GPS Point to the session store
            val point = App.instance.getSessionStore()?.addPoint(location)

            state?.noMovementDetector?.onLocation(location)

            // Step 2.5 Upload to live tracking
            if (point != null && AppUtils.isSettingEnabled())
                // Uploads only when the session store returned a point and the setting is enabled.
                LiveTrackingUtilFS.uploadBatches()
        }
    }
}
