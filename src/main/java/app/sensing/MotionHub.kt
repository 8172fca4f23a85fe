package app.sensing

import app.motion.MotionLogger
import location.stride.MotionSample

/// Stores the motion samples it receives and forwards them to the motion listeners
/// Also notifies the training listeners on request
object MotionHub {
    val trainingListeners = mutableListOf<TrainingListener>()
    val motionListeners = mutableListOf<MotionListener>()
    var store = MotionLogger()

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
