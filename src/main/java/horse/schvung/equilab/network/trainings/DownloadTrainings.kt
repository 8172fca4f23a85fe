/*
 * Fetches trainings by id through TrainingSync2 in the background and passes them to a callback.
 * Each call builds its own Default-dispatcher scope and sync instance, so calls share no state and
 * nothing cancels them.
 */
package horse.schvung.equilab.network.trainings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import app.lannetro.TrainingSync2
import training.Training

class DownloadTrainings {
    companion object {
        public fun getTraining(
            id: String,
            downloadedTraining: (Training?) -> Unit,
        ) {
            val scope = CoroutineScope(Dispatchers.Default)
            val trainingSync = TrainingSync2()

            scope.launch {
                val training = trainingSync.fetchTrainingById(id)
                // This runs on a Default-dispatcher thread, not the main thread, so the callback
                // must switch threads itself before touching UI.
                downloadedTraining(training)
            }
        }

        public fun getTrainings(trainingsIds: List<String>, callback: (List<Training?>) -> Unit) {
            val scope = CoroutineScope(Dispatchers.Default)
            val trainingSync = TrainingSync2()

            scope.launch {
                // Each id gets its own async fetch, so all fetches run concurrently. awaitAll
                // returns one entry per id, in the order of trainingsIds, with nulls kept, before
                // the callback is posted to the main thread.
                val deferredTrainings = trainingsIds.map { id ->
                    async {
                        trainingSync.fetchTrainingById(id)
                    }
                }

                val trainings = deferredTrainings.awaitAll().toList()

                CoroutineScope(Dispatchers.Main).launch {
                    callback(trainings.toMutableList())
                }
            }
        }
    }
}
