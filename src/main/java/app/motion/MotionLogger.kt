/*
 * Turns motion samples into values for gait tracking and recording, using a timestamp reference
 * relative to the training start and a background worker fed through a blocking queue.
 * recordMotion gets the reference from computeTimestamp, updates stop-time bookkeeping in the
 * training state, and queues samples that lie after the reference. The worker optionally flips the
 * value's sign through peak tracking, smooths it, then passes it to the gait tracker and both
 * sinks.
 */
package app.motion

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.gait2.RunningSumFilter
import app.training2.TrainingManager
import elrelio.ValidationIssue
import horse.schvung.equilab.network.App
import location.stride.MotionSample
import time.Clock
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.abs

class MotionLogger {
    /**
     * Both sinks are read once at construction; if the training state is null then, they stay null
     * and the worker skips them.
     */
    private val valueSink = TrainingManager.instance.state?.motionWriter
    private val motionSink = TrainingManager.instance.state?.noMovementDetector
    private val motionQueue = LinkedBlockingQueue<MotionSample>()
    /**
     * -1.0 means no reference yet; computeTimestamp sets it only while it holds -1.0, so it stays
     * fixed afterwards for both recordMotion and the worker.
     */
    private var lastTimestamp = -1.0

    init {
        CrashReporter.log("Motion logger init")
    }

    //Peak tracking used to detect inverted values (GOOGLE_PIXEL_FIX)
    private val filterEnabled = AppUtils.isPixelWithValuesSwitch()
    private val negativePeaks: MutableList<Float> = ArrayList()
    private val positivePeaks: MutableList<Float> = ArrayList()
    private val smoothingFilter = RunningSumFilter()

    /**
     * Both lists are sorted ascending first, so removeAt(0) drops the smallest entry. Zero matches
     * no branch and is ignored. Example: negativePeaks full with average 2.0, a value of 3.0
     * replaces its smallest entry.
     */
    private fun trackPeaks(filteredValue: Float) {
        negativePeaks.sort()
        positivePeaks.sort()

        // Positive values go into negativePeaks and magnitudes of negative values into
        // positivePeaks, up to 20 each; after that, a value only replaces an entry when it exceeds
        // the average of that list.
        if (negativePeaks.size < 20 && filteredValue > 0.0f) {
            //Fill negativePeaks
            negativePeaks.add(filteredValue)
        } else if (positivePeaks.size < 20 && filteredValue < 0.0f) {
            //Fill positivePeaks
            positivePeaks.add(abs(filteredValue))
        } else if (negativePeaks.isNotEmpty() && (negativePeaks.average().toFloat() < filteredValue)) {
            //Replace an entry in negativePeaks with the new value
            negativePeaks.removeAt(0)
            negativePeaks.add(filteredValue)
        } else if (positivePeaks.isNotEmpty() && (positivePeaks.average().toFloat() < abs(filteredValue))) {
            //Replace an entry in positivePeaks with the new value
            positivePeaks.removeAt(0)
            positivePeaks.add(abs(filteredValue))
        }
    }

    private fun applyPixelFix(filteredValue: Float): Float {
        var newFilteredValue = filteredValue

        // Empty lists give 0.0, but canJudge blocks any flip until both lists hold 20 entries.
        // Example: a smallest positivePeaks entry of 4.0 against a smallest negativePeaks entry of
        // 3.0 turns 2.5 into -2.5 and -1.0 into 1.0, and marks the training's error map.
        val minPositivePeaks = positivePeaks.minOrNull() ?: 0.0f
        val minNegativePeaks = negativePeaks.minOrNull() ?: 0.0f
        @Suppress("LocalVariableName") val PEAK_COUNT = 20
        @Suppress("BooleanMethodIsAlwaysInverted")
        fun canJudge() = negativePeaks.size == PEAK_COUNT && positivePeaks.size == PEAK_COUNT

        if (minPositivePeaks > minNegativePeaks && canJudge()) {
            newFilteredValue = if (newFilteredValue > 0.0f)
                newFilteredValue * -1.0f
            else abs(newFilteredValue)
            TrainingManager.instance.getTraining()?._error?.put(ValidationIssue.GOOGLE_PIXEL_FIX.id, true)
        }
        return newFilteredValue
    }

    private var wrot = 0

    private val workerTask = Runnable {
        while (true) {
            try {
                // take blocks until a sample arrives, so the loop idles on an empty queue; an
                // interrupt is reported and the loop keeps going.
                val motionValue = motionQueue.take()
                var filteredValue = motionValue.value
                if (filterEnabled) trackPeaks(filteredValue)
                val deltaTime = motionValue.timestamp - lastTimestamp
                if (deltaTime > 0) {
                    val gaitTracker = App.getInstance().getTrainingDetector()

                    if (filterEnabled) {
                        filteredValue = applyPixelFix(filteredValue)
                    }

                    // The filter returns the smoothed value plus an optional message, which is
                    // reported as a non-fatal error.
                    val filteredOut = smoothingFilter.addSample(filteredValue)
                    filteredValue = filteredOut.first.toFloat()
                    if (filteredOut.second != null) {
                        CrashReporter.recordNonFatal(Throwable(filteredOut.second))
                    }

                    gaitTracker?.addSample(deltaTime.toFloat(), filteredValue)
                    wrot++
                    CrashReporter.setCrashKey("Total amount of writes", wrot)
                    // Timestamps are in seconds, as the epoch in computeTimestamp shows, so this
                    // passes the delta in milliseconds.
                    valueSink?.recordMotion(1000 * deltaTime, motionValue)
                    motionSink?.onMotionSample(deltaTime, motionValue)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
                CrashReporter.recordNonFatal(Throwable("Completion Interrupted", e))
            }
        }
    }

    private val workerThread = Thread(workerTask)

    fun enqueue(motionValue: MotionSample) {
        try {
            motionQueue.put(motionValue)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        if (!workerThread.isAlive) workerThread.start()
    }

    private fun computeTimestamp(motionValue: MotionSample): Double {
        val trainingState = TrainingManager.instance.state
        // started means no reference yet and none stored in the training state; okOld reuses a
        // stored one. In any other case lastTimestamp is returned unchanged.
        val started = lastTimestamp == -1.0 && trainingState?.timeForAccelerometer == null
        val okOld = lastTimestamp == -1.0 && trainingState?.timeForAccelerometer != null
        if (started) {
            val startTime = Clock.currentTimeMillis()
            val trainingAge = TrainingManager.instance.getTrainingAge()
            // Training start in seconds. Example: now 1,000,000 ms and age 400,000 ms give 600.0;
            // a sample at 650.0 becomes 50.0, while one at 500.0 is kept as is.
            val epoch = (startTime - trainingAge) / 1000.toDouble()
            if (motionValue.timestamp > epoch) {
                val newVal = motionValue.timestamp - epoch
                trainingState?.timeForAccelerometer = newVal
                lastTimestamp = newVal
            } else {
                trainingState?.timeForAccelerometer = motionValue.timestamp
                lastTimestamp = motionValue.timestamp
            }
        } else if (okOld) {
            lastTimestamp = trainingState?.timeForAccelerometer ?: 0.0
        }
        return lastTimestamp
    }

    fun recordMotion(motionValue: MotionSample) {
        val correctTimestamp = computeTimestamp(motionValue)
        val trainingState = TrainingManager.instance.state
        // A gap over 30 stores the gap as totalMotionStopTime only when none is stored yet; 100.0
        // against 50.0 stores 50.0.
        if (correctTimestamp - (trainingState?.lastAccTime ?: 0.0) > 30) {
            trainingState?.totalMotionStopTime = trainingState?.totalMotionStopTime ?: (correctTimestamp + (0.0) - (trainingState?.lastAccTime ?: 0.0))
        }
        trainingState?.lastAccTime = correctTimestamp
        // A first sample kept as is gives 0 here and is not queued.
        val deltaTime = motionValue.timestamp - correctTimestamp
        if (deltaTime > 0) {
            enqueue(motionValue)
        }
    }
}
