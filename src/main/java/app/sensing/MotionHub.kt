package app.sensing

import app.motion.MotionLogger
import location.stride.MotionSample

/// Stores the motion samples it receives and forwards them to the motion listeners
/// Also notifies the training listeners on request
object MotionHub {
    val trainingListeners = mutableListOf<TrainingListener>()
    val motionListeners = mutableListOf<MotionListener>()
    var store = MotionLogger()

    private val headingListeners = mutableListOf<Listener>()

    /**
     * Told each new compass heading, in degrees clockwise from north.
     */
    interface Listener {
        fun onMotionValue(value: Double)
    }

    fun listeners(): MutableList<Listener> {
        return headingListeners
    }

    interface TrainingListener {
        fun onTrainingUpdate()
    }

    fun notifyTrainingListeners() {
        trainingListeners.forEach { it.onTrainingUpdate() }
    }

    interface MotionListener {
        fun onMotion(motion: MotionSample)
    }

    fun publishMotion(motionValue: MotionSample) {
        // The sample is stored before any listener runs, so a listener that throws cannot stop it
        // being recorded.
        store.recordMotion(motionValue)
        motionListeners.forEach { it.onMotion(motionValue) }
    }
}
