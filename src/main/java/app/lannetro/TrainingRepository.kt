/*
 * Reads and writes trainings through three stores: the training file manager, local
 * TrainingStorage and the shared DataCache. Reads only consider training files in the unsynced set
 * and parse them. saveTraining writes to storage and the cache, deleteTraining also marks the file
 * not synced and uploads when online, and deleteTrainingFiles removes the files for every file
 * type.
 */
package app.lannetro

import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training.log.TrainingStorage
import app.training2.TrainingUploader
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import training.Training

class TrainingRepository {
    private val fileStore = TrainingFilesManager(App.getContext())
    private val reader = TrainingFileParser()
    private val database = TrainingStorage(App.getContext())

    fun getAllTrainings(): List<Training> {
        // Any file that the parser returns null for is dropped, so unreadable files do not appear
        // in the list.
        return fileStore.getUnsyncedFilesOfType(TrainingFileType.Training).mapNotNull { file ->
            reader.parseTrainingFile(file)
        }
    }

    fun getTraining(trainingId: String): Training? {
        // The file handle is used only if a file of the same name is in the unsynced list;
        // otherwise the result is null without parsing.
        return fileStore.getFile(TrainingFileType.Training, trainingId).takeIf { hasTrainingFile(trainingId) }
            ?.let { reader.parseTrainingFile(it) }
    }

    fun hasTrainingFile(trainingId: String): Boolean {
        val fileName = TrainingFileType.Training.getFileName(trainingId)
        val file = fileStore.getUnsyncedFilesOfType(TrainingFileType.Training).find { file ->
            file.name == fileName
        }
        return file != null
    }

    fun clearTrainingFiles(training: Training) {
        // Only marks every file type for this training as not synced; no file is deleted.
        TrainingFileType.values().forEach { fileStore.markNotSynced(it, training.id) }
    }

    fun saveTraining(training: Training) {
        database.saveTraining(training, training.id)
        DataCache.getInstance().cacheTraining(training)
    }

    fun deleteTraining(training: Training) {
        // The training is saved locally and cached first; it is uploaded right away only when
        // there is internet access.
        database.saveTraining(training, training.id)
        DataCache.getInstance().cacheTraining(training)
        fileStore.markNotSynced(TrainingFileType.Training, training.id)
        if (AppUtils.hasInternet(App.context)) TrainingUploader().uploadTraining(training, null)
    }

    fun deleteTrainingFiles(trainingId: String) {
        TrainingFileType.values().forEach {
            // For each type, the file on disk is deleted before the store's own deleteTraining is
            // called for it.
            fileStore.getFile(it, trainingId).delete()
            fileStore.deleteTraining(it, trainingId)
        }
    }

    fun saveToDatabase(training: Training) {
        // Unlike saveTraining, DataCache is not updated here.
        database.saveTraining(training, training.id)
    }
}
