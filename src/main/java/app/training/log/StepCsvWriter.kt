/*
 * Writes one row per step to the training's Steps file. Unlike the other writers, it sends each
 * row straight to the BufferedWriter instead of the shared buffer, and flushes every eleventh row.
 * rotateFile closes and deletes the file, then reopens it with just a header.
 */
package app.training.log

import android.content.Context
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import headers.StepHeaders
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Locale
import training.TrainingPoint

class StepCsvWriter (
    private val trainingId: String,
    context: Context
): CsvWriter() {
    val header: String = StepHeaders.getFileHeader()

    private val file: File = TrainingFilesManager(context).getFile(TrainingFileType.Steps, trainingId)
    override var writer = BufferedWriter(FileWriter(file, true))

    init {
        val file = file
        if (!file.exists() || file.length() == 0L) {
            writeLine("$header\n", "Step writer", false)
        }
    }

    @Synchronized
    fun rotateFile() {
        // Closing first pushes every written row to the old file before it is deleted.
        flushAndClose()

        file.delete()

        writer = BufferedWriter(FileWriter(file, true))
        writeLine("${header}\n", "Step writer", false)
    }

    @Synchronized
    fun recordStep(step: TrainingPoint) {
        // Each row holds the timestamp and duration to four decimals, then the gait in its string
        // form.
        val textValue =
            StringBuilder()
                .append(String.format(Locale.US, "%.4f", step.timestamp)).append(";")
                .append(String.format(Locale.US, "%.4f", step.duration)).append(";")
                .append(step.gait)
                .appendLine()
                .toString()

        rowCount += 1

        // The check uses the incremented count, so rows 1 to 10 are not flushed, the eleventh
        // flushes, and then the count resets.
        writeLine(textValue, "Step writer", rowCount > 10)
        if (rowCount > 10) { rowCount = 0 }
    }
}
