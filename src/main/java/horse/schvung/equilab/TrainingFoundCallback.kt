/*
 * Callback for a training lookup that rejects the promise when no training is found. Otherwise it
 * passes the training, along with the promise, source, ref and trainingName, to
 * ReactCommunicator.foundTraining in a coroutine on the Default dispatcher.
 */
package horse.schvung.equilab

import a0.u.d.b0_2
import com.facebook.react.bridge.Promise
import training.Training as TrainingRecord
import equilab.app.data.model.TrainingSource
import horse.schvung.equilab.ReactCommunicator.ReactCommunicatorModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TrainingFoundCallback(
    private val module: ReactCommunicatorModule,
    private val promise: Promise,
    private val source: TrainingSource,
    private val ref: b0_2,
    private val trainingName: String,
) : (TrainingRecord?) -> Unit {
    override fun invoke(training: TrainingRecord?) {
        if (training == null) {
            promise.reject(Throwable("Training not found"))
        } else {
            // invoke returns without waiting for foundTraining. The fresh scope is not tied to any
            // lifecycle, so nothing cancels the launched work.
            CoroutineScope(Dispatchers.Default).launch {
                ReactCommunicator.foundTraining(module, promise, source, ref, trainingName, training)
            }
        }
    }
}
