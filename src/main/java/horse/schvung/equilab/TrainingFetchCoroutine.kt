package horse.schvung.equilab

import app.lannetro.TrainingSync2
import training.Training as TrainingRecord

class TrainingFetchCoroutine(private val id: String, private val callback: (TrainingRecord?) -> Unit) {
    suspend fun fetch() {
        // A null result is passed on too; if fetchTrainingById throws, callback is never called.
        callback(TrainingSync2().fetchTrainingById(id))
    }
}
