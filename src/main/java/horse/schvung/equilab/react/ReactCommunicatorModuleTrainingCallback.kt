/*
 * Receives the result of a training lookup. It rejects the promise when the training is null;
 * otherwise it hands the training, with all its other state, to
 * ReactCommunicatorModuleUpdateTrainingCoroutine. That coroutine is responsible for settling the
 * promise.
 */
package horse.schvung.equilab.react

import com.facebook.react.bridge.Promise
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import training.GaitChange
import training.Training
import horse.schvung.equilab.ReactCommunicator

internal class ReactCommunicatorModuleTrainingCallback(
    private val promise: Promise,
    private val gaitChange: GaitChange?,
    private val trainingJSON: Ref.ObjectRef<String?>,
    val communicator: ReactCommunicator,
    private val trainingId: String,
    private val module: ReactCommunicator.ReactCommunicatorModule,
) : Function1<Training?, Unit> {
    override fun invoke(training: Training?) {
        if (training == null) {
            promise.reject(Throwable("Training not found"))
            return
        }
        // The work runs on the Default dispatcher in a new scope, and invoke returns right away
        // without waiting for it.
        CoroutineScope(Dispatchers.Default).launch {
            ReactCommunicatorModuleUpdateTrainingCoroutine(
                gaitChange,
                training,
                trainingJSON,
                communicator,
                trainingId,
                module,
                promise
            )(this)
        }
    }
}
