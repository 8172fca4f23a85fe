/*
 * Fetches a training by id and passes it to the callback, whose parameter accepts null.
 */
package horse.schvung.equilab.react

import app.lannetro.TrainingSync2
import training.Training

suspend fun fetchDataCoroutine(id: String, callback: (Training?) -> Unit) {
    val training = TrainingSync2().fetchTrainingById(id)
    callback.invoke(training)
}
