package horse.schvung.equilab.react

import app.lannetro.TrainingSync2 as TrainingSync
import training.Training

suspend fun fetchDataCoroutine(id: String, callback: (Training?) -> Unit) {
    val training = TrainingSync().fetchTrainingById(id)
    // The callback may receive null, so it must handle a missing training.
    callback.invoke(training)
}
