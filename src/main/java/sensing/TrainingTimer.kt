package sensing

import android.os.Handler
import android.os.Looper
import app.training2.TrainingManager
import time.Clock

/**
 * Ticks once a second on the main thread while it has listeners, with the seconds since the
 * training started and the seconds of those that were not paused.
 */
object TrainingTimer {
    private val listeners = mutableListOf<Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private var ticking = false

    interface Listener {
        fun onTick(timePassedInSeconds: Int, timeInTrainingInSeconds: Int)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (listeners.isEmpty()) {
                ticking = false
                return
            }
            val timePassed = ((Clock.currentTimeMillis() - TrainingManager.getTrainingAge()) / 1000).toInt()
            val paused = TrainingManager.getTraining()?.totalPausedTime() ?: 0.0
            val timeInTraining = (timePassed - paused).toInt()
            listeners.toList().forEach { it.onTick(timePassed, timeInTraining) }
            handler.postDelayed(this, 1000)
        }
    }

    fun listeners(): MutableList<Listener> {
        if (!ticking) {
            ticking = true
            handler.postDelayed(tick, 1000)
        }
        return listeners
    }
}
