package horse.schvung.equilab.react

import training.Training
import horse.schvung.equilab.ReactCommunicator

/**
 * Same shape as [primaryFlowCollector], but reloads the gait-adjusted
 * strides of [training] and returns the store's result.
 */
internal suspend fun secondaryFlowCollector(
    communicator: ReactCommunicator,
    training: Training,
) = communicator.store.loadGaitAdjustedStrides(training)
