/*
 * Callback for a training lookup. A null result rejects ReactCommunicator's shared
 * pendingSelectPromise. A found training goes to ReactCommunicator.fallbackTraining together with
 * onFound.
 */
package horse.schvung.equilab

import training.Training as TrainingRecord
import horse.schvung.equilab.ReactCommunicator.ReactCommunicatorModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrainingFallbackCallback(
    private val module: ReactCommunicatorModule,
    private val onFound: (TrainingRecord?) -> Unit,
) : (TrainingRecord?) -> Unit {
    override fun invoke(training: TrainingRecord?) {
        if (training == null) {
            ReactCommunicator.pendingSelectPromise?.reject(Throwable("Training not found"))
        } else {
            // The new scope is not tied to any lifecycle, so invoke returns at once and the
            // launched work is not cancelled with the caller.
            CoroutineScope(Dispatchers.Default).launch {
                ReactCommunicator.fallbackTraining(module, onFound, training)
            }
        }
    }
}
