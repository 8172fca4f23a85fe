package horse.schvung.equilab

import com.facebook.react.bridge.Promise
import training.Training as TrainingRecord
import horse.schvung.equilab.ReactCommunicator.ReactCommunicatorModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callback for a training lookup that rejects the optional promise when the training is null.
 * Otherwise it hands the training to ReactCommunicator.notFoundTraining in a coroutine on the
 * Default dispatcher.
 */
class TrainingNotFoundCallback(
    private val module: ReactCommunicatorModule,
    private val promise: Promise?,
) : (TrainingRecord?) -> Unit {
    override fun invoke(training: TrainingRecord?) {
        // With a null promise, a missing training is dropped silently.
        if (training == null) {
            promise?.reject(Throwable("Training not found"))
        } else {
            CoroutineScope(Dispatchers.Default).launch {
                ReactCommunicator.notFoundTraining(module, promise, training)
            }
        }
    }
}
