/*
 * Makes sure the activity holds parsed training data, then marks the training not active when it
 * is finished. Parsing happens only when no data is stored yet: the local training file is read
 * first. If that training has a total time of zero, it is rebuilt from the steps and filtered
 * location files. Its time is set to the span from its start to the given date, less pauses, and
 * TrainingCreator fills it from the detailed data.
 */
package horse.schvung.equilab.duringTraining

import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training3.TrainingCreator
import java.util.Date

class ProcessTrainingCoroutine(private val activity: AfterTrainingActivity, private val date: Date) {
    suspend operator fun invoke() {
        // Data already stored on the activity is kept as is, and the method goes straight to the
        // finished check.
        if (AfterTrainingActivity.getDataTraining(activity) == null) {
            val parser = TrainingFileParser()
            val fileManager = TrainingFilesManager(activity)

            // The training file name must be set before this runs, since a null name throws here
            // and in the rebuild below.
            AfterTrainingActivity.setDataTraining(activity, parser.parseTrainingFile(fileManager.getFile(TrainingFileType.Training, AfterTrainingActivity.getTrainingFileName(activity)!!)))
            val training = AfterTrainingActivity.getDataTraining(activity)

            // Without a stored total time, rebuild the training from the steps and location files
            if (training != null && training.total.time == 0.0) {
                val trainingCreator = TrainingCreator()
                val manager = TrainingFilesManager(activity)
                val trainingFileParser = TrainingFileParser()

                val stepsFile = manager.getFile(TrainingFileType.Steps, AfterTrainingActivity.getTrainingFileName(activity)!!)
                val gpsFile =
                    manager.getFile(TrainingFileType.LocationFiltered, AfterTrainingActivity.getTrainingFileName(activity)!!)
                val trainingData = trainingFileParser.parseDetailedTraining(stepsFile, gpsFile, AfterTrainingActivity.getTrainingFileName(activity)!!)

                val start = training.date.toDate().time
                // Date.time is in milliseconds and pauses are scaled by 1000, so pauses count as
                // seconds. For example, start 1,000,000 ms, date 1,600,000 ms and 100 s paused
                // give (600,000 − 100,000) / 1000 = 500.0 s.
                training.total.time = ((date.time) - start - training.totalPausedTime() * 1000) / 1000.0
                AfterTrainingActivity.setDataTraining(activity, trainingCreator.fillTraining(trainingData, training))
            }
        }
        // Runs whether or not parsing happened above.
        if (AfterTrainingActivity.isTrainingFinished(activity))
            AfterTrainingActivity.setNotActiveTraining(activity, true)
    }
}
