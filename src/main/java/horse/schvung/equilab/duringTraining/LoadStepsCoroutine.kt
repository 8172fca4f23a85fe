/*
 * Suspends while the repository downloads the steps file for the given file name, and returns what
 * downloadFile returns.
 */
package horse.schvung.equilab.duringTraining

import app.training.TrainingFileType
import training.map.TrainingRepository

class LoadStepsCoroutine(
    private val repository: TrainingRepository, 
    private val fileName: String
) {
    suspend operator fun invoke() = repository.downloadFile(fileName, TrainingFileType.Steps)
}
