/*
 * Saves a Training as JSON to the file for its ID, replacing whatever the file held before. Only
 * IOException is caught, and it is printed; any other exception, such as a serialization error,
 * reaches the caller.
 */
package app.training.log

import android.content.Context
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import java.io.IOException
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import training.Training

class TrainingStorage(context: Context) {
    private val fileLocator = TrainingFilesManager(context)

    /**
     * encodeDefaults makes properties that still hold their default values appear in the JSON too.
     */
    private val json = Json { encodeDefaults = true }
    fun saveTraining(training: Training, trainingId: String) {
        val file = fileLocator.getFile(
            TrainingFileType.Training,
            trainingId
        )

        try {
            // The serializer is looked up at run time from the module, using the full type of
            // Training.
            val serializer = json.serializersModule.serializer(typeOf<Training>())
            val encoded = json.encodeToString(serializer, training)
            file.writeText(encoded)
        } catch (exception: IOException) {
            val message = exception.localizedMessage
            StringBuilder().append("Error in storage nr 1 ").append(message)
            exception.printStackTrace()
        }
    }
}
