/*
 * Appends motion samples to the training's Motion file, one row per sample. A row holds either
 * three axes or one value, depending on includeAxes. Rows build up in the shared buffer and are
 * written with a flush once the count passes 3000. The writer is never replaced, and rows still
 * buffered reach the file only through flushAndClose.
 */
package app.training.log

import android.content.Context
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Locale
import location.stride.MotionSample

class MotionCsvWriter(
    private val trainingId: String,
    private val includeAxes: Boolean,
    context: Context,
) : CsvWriter() {
    val header: String = if (includeAxes) {
        "msTimeDiff" + separator + "x" + separator + "y" + separator + " z"

    } else {
        "msTimeDiff" + separator + "data"
    }

    private val file: File = TrainingFilesManager(context).getFile(TrainingFileType.Motion, trainingId)
    override val writer = BufferedWriter(FileWriter(file, true))
        
    init {
        if (!file.exists() || file.length() == 0L) {
            // The header is written only when the file is empty and is not flushed yet.
            writeLine("$header\n", "Motion writer", false)
        }
    }

    @Synchronized
    fun recordMotion (timestamp: Double, motionValue: MotionSample) {
        // With no earlier sample, lastTimestamp is 0, so the first duration equals the timestamp
        // itself.
        val duration = timestamp - lastTimestamp
        
        // Samples that go back in time, or that have a non-positive timestamp, are dropped. An
        // equal timestamp gives duration 0 and is kept.
        if (duration < 0 || timestamp <= 0) { return }

        // A time difference of 10 is left out of the row
        if (Math.round(duration).toInt() != 10) {
            // For example, 10.4 rounds to 10, so the field is left empty and the row starts with
            // ";". A value of 12.6 is written as "13".
            buffer.append(Math.round(duration))
        }

        if (includeAxes) {
            buffer.append(";").append(formatFloat(motionValue.x)).append(";")
                .append(formatFloat(motionValue.y)).append(";")
                .append(formatFloat(motionValue.z))
                .appendLine()
        } else {
            val magnitude = motionValue.value
            buffer.append(";").append(String.format(Locale.US, "%.4f", magnitude
            )).appendLine()
        }

        lastTimestamp = timestamp

        rowCount += 1
        // The count passes 3000 on the 3001st row, and that row triggers the write and flush.
        if (rowCount > 3000) {
            rowCount = 0
            val oldBuffer = buffer.toString()
            buffer = StringBuilder()
            writeLine(oldBuffer, "Motion writer", true)
        }
    }
}
