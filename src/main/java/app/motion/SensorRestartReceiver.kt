/*
 * After the screen turns off, watches the gap between motion samples and, while it exceeds 0.05 or
 * no sample has come, calls MotionHub.notifyTrainingListeners every 350 ms and counts each as a
 * restart. onReceive registers a listener that records each gap and posts a check on the main
 * looper; the check reschedules itself until samples are steady, then saves the stop time and
 * removes the listener. startTime, restartCount and active belong to the receiver, so they carry
 * across screen-off events.
 */
package app.motion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.lannetro.CrashReporter
import app.sensing.MotionHub
import app.training2.TrainingManager
import location.stride.MotionSample
import java.util.Calendar

class SensorRestartReceiver : BroadcastReceiver() {
    /**
     * Set at the first restart since the last save, so the saved stop time runs from then.
     */
    private var startTime: Calendar? = null
    private fun initStartTime() {
        if (startTime == null) {
            startTime = Calendar.getInstance()
        }
    }

    private fun saveUptimeAndRestarts() {
        val trainingState = TrainingManager.instance.state
        if (startTime != null && trainingState != null) {
            // Adds whole seconds since the first restart, truncating, so 2,500 ms adds 2. Clearing
            // startTime lets the next restart begin a new span.
            trainingState.totalSensorStopTime = trainingState.totalSensorStopTime + (((Calendar.getInstance().timeInMillis - startTime!!.timeInMillis) / 1000.0).toLong())
            startTime = null
        }
        // restartCount is never reset, so each save reports the running total.
        if (restartCount > 0) {
            CrashReporter.setCrashKey("amount of restarts", restartCount)
            CrashReporter.recordNonFatal(Throwable("Motion sensors was restarted my MotionSensorRestartHandler"))
        }
    }

    private var active: Boolean = true

    private var handler = Handler(Looper.getMainLooper())
    private val threshold = 0.05
    private var lastValue: Double? = null
    private var lastMotionValue: MotionSample? = null
    private var restartCount = 0
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_SCREEN_OFF) {
            CrashReporter.log("Screen off BroadcastReceiver trigger")
            // Keeps any existing value and sets 1 only when none is stored.
            TrainingManager.instance.state?.screenClosedOrOpened = TrainingManager.instance.state?.screenClosedOrOpened ?: 1
            lastValue = null
            val listener: MotionHub.MotionListener = object : MotionHub.MotionListener {
                override fun onMotion(motionValue: MotionSample) {
                    // With no earlier sample the gap is measured from 0.0.
                    lastValue = motionValue.timestamp - (lastMotionValue?.timestamp ?: 0.0)
                    lastMotionValue = motionValue
                }
            }
            MotionHub.motionListeners.add(listener)
            val runnable: Runnable = object : Runnable {
                override fun run() {
                    // A null gap counts as 1000, so the absence of samples also triggers a
                    // restart.
                    if ((lastValue ?: 1000.0) > threshold) {
                        CrashReporter.log("No motion or slow values, Restarting motion sensors in BroadcastReceiver")
                        initStartTime()
                        MotionHub.notifyTrainingListeners()
                        //Re-run task periodically
                        handler.postDelayed(this, 350)
                        //Count the restart
                        restartCount += 1
                        if (restartCount == 5 || restartCount == 50) {
                            CrashReporter.log("Motion sensors have restarted $restartCount times")
                        }
                    } else {
                        // active starts true and is never set back, so only the first steady check
                        // waits 30 s for a final check; later steady checks stop at once.
                        if (!active) {
                            saveUptimeAndRestarts()
                            MotionHub.motionListeners.remove(listener)
                        } else {
                            handler.postDelayed(this, 30000)
                        }
                        active = false
                    }
                }
            }
            //Initial run of task (screen has just been turned off), delayed by one second
            handler.postDelayed(runnable, 1000)
            if (lastValue == null) {
                CrashReporter.log("No values from acc sensor yet")
            }
        }
    }
}
