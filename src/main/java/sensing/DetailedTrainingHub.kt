package sensing

import app.training2.TrainingManager
import app.training3.DetailedTrainingBuilder
import horse.schvung.equilab.network.App
import training.TrainingSession

/**
 * Builds the detailed training of the running session from the classified strides and the kept
 * locations, and hands it to the listeners.
 */
object DetailedTrainingHub {
    private val listeners = mutableListOf<Listener>()

    interface Listener {
        fun onDetailedTraining(detailedTraining: TrainingSession)
    }

    fun listeners(): MutableList<Listener> {
        return listeners
    }

    /**
     * With resetArray the step and location logs start new files and the session is rebuilt from
     * every stride and location; otherwise only the new ones are added. Null when no training is
     * being recorded.
     */
    fun detailedTraining(resetArray: Boolean): TrainingSession? {
        val state = TrainingManager.state ?: return null
        val gaitTracker = App.instance.getTrainingDetector() ?: return null
        val locations = App.instance.getSessionStore() ?: return null
        val session = DetailedTrainingBuilder(state.stepWriter, gaitTracker, locations, state.filteredLocationWriter)
            .save(state.detailTrainingTemp, resetArray)
        listeners.toList().forEach { it.onDetailedTraining(session) }
        return session
    }
}
