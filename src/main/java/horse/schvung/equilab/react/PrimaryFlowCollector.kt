package horse.schvung.equilab.react

import training.Training
import horse.schvung.equilab.ReactCommunicator

/**
 * Reloads the locations of [training] through the communicator's store
 * and returns the store's result.
 */
internal suspend fun primaryFlowCollector(
    communicator: ReactCommunicator,
    training: Training,
) = communicator.store.loadLocations(training)
