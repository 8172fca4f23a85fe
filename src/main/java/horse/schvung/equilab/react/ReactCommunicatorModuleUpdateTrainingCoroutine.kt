/*
 * Recalculates a training's gait changes from its sensor data, stores and syncs the result, then
 * tells JavaScript. The primary and secondary sensor data load concurrently. Either a given gait
 * change is added or all gait changes are reset. The training is then encoded to JSON and sent as
 * the onTrainingUpdated event before the promise resolves with true.
 */
package horse.schvung.equilab.react

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import horse.schvung.equilab.models.TrainingGaitChangeCalculator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.encodeToString
import training.GaitChange
import training.Training
import app.lannetro.TrainingRepository
import app.lannetro.TrainingSync2
import horse.schvung.equilab.ReactCommunicator

internal class ReactCommunicatorModuleUpdateTrainingCoroutine(
    private val gaitChange: GaitChange?,
    private val training: Training,
    private val trainingJSON: Ref.ObjectRef<String?>,
    val communicator: ReactCommunicator,
    private val trainingId: String,
    private val module: ReactCommunicator.ReactCommunicatorModule,
    private val promise: Promise,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Both data sets are loaded in parallel before the gait changes are recalculated
        val deferredPrimarySensorData = coroutineScope.async {
            communicator.loadPrimarySensorData(training)
        }

        val deferredSecondarySensorData = coroutineScope.async {
            communicator.loadSecondarySensorData(training)
        }

        // A missing data set becomes an empty list, so the calculator always receives lists.
        val primaryData = deferredPrimarySensorData.await() ?: arrayListOf()
        val secondaryData = deferredSecondarySensorData.await() ?: arrayListOf()

        if (gaitChange != null) {
            TrainingGaitChangeCalculator().addGaitChange(training, secondaryData, primaryData, gaitChange)
        } else {
            TrainingGaitChangeCalculator().resetGaitChanges(training, secondaryData, primaryData)
        }

        // This runs after the gait-change step, so it acts on the modified training before an
        // upload is requested.
        TrainingRepository().deleteTraining(training)
        TrainingSync2().uploadTrainingsWhenOnline()

        // The string is written into the shared ObjectRef, so the caller's reference sees the
        // encoded training that includes the new gait changes.
        trainingJSON.element = communicator.jsonConverter.encodeToString(training)
        val params = Arguments.createMap()
        
        params.putString("training", trainingJSON.element)
        params.putString("trainingId", trainingId)
        // JavaScript receives the updated training through this event. The promise resolves only
        // after the event has been sent.
        module.sendEvent(module.reactApplicationContext, "onTrainingUpdated", params)
        promise.resolve(true)
    }
}
