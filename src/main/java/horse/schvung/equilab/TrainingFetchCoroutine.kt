package horse.schvung.equilab

import equilab.app.core.TrainingRepository
import equilab.app.data.model.TrainingRecord

class TrainingFetchCoroutine(private val id: String, private val callback: (TrainingRecord?) -> Unit) {
    suspend fun fetch() {
        // A null result is passed on too; if fetchTraining throws, callback is never called.
        callback(TrainingRepository().fetchTraining(id))
    }
}
