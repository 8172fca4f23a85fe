package timing

import app.training2.TrainingManager
import time.Clock

/**
 * Offset from a sensor clock, in seconds, to the seconds since the training started. It is fixed
 * by the first reading, taken as now, so later readings of the same clock map onto the training.
 */
class TimeOffsetCalculator {
    private var offset: Double? = null

    @Synchronized
    fun offsetAt(seconds: Double): Double {
        return offset ?: (seconds - (Clock.currentTimeMillis() - TrainingManager.getTrainingAge()) / 1000.0).also {
            offset = it
        }
    }
}
