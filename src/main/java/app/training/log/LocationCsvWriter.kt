/*
 * Appends location fixes as semicolon-separated rows to a per-training file chosen by the file
 * type. A header is written when the file is new or empty. recordLocation builds rows in the
 * shared buffer and hands them to the writer every sixth row. rotateFile drains the buffer, closes
 * and deletes the file, and starts a new one with a header. Both methods are synchronized, so
 * recording and rotation cannot interleave.
 */
package app.training.log

import android.content.Context
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import headers.LocationHeaders
import elrelio.Gait
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Locale
import location.stride.LocationCustom

class LocationCsvWriter(
    private val trainingId: String,
    private val type: TrainingFileType,
    context: Context,
): CsvWriter() {
    val header: String

    init {
        // Only LocationFiltered gets the filtered header variant; every other type uses the plain
        // one.
        header = if (type == TrainingFileType.LocationFiltered) {
            LocationHeaders.getFileHeader(true)
        } else {
            LocationHeaders.getFileHeader(false)
        }
    }

    private val crashlytics = FirebaseCrashlytics.getInstance()

    private val file: File = TrainingFilesManager(context).getFile(type, trainingId)
    /**
     * Declared as var so that rotateFile can swap in a new writer. Append mode keeps rows that a
     * previous instance already wrote.
     */
    override var writer = BufferedWriter(FileWriter(file, true))

    /**
     * Runs after file and writer are initialized, so writeLine has a writer. FileWriter has
     * already created the file by now, so in practice the empty-length check decides whether the
     * header is written.
     */
    init {
        val file = file
        if (!file.exists() || file.length() == 0L) {
            StringBuilder().append("about to write location header. filtered: ").append(type.name)
            writeLine("$header\n", "Location writer", false)
        }
    }

    /**
     * The pending rows go to the old writer before it is closed, then the file is deleted and
     * recreated with only a header.
     */
    @Synchronized
    fun rotateFile() {
        val oldBuffer = buffer.toString()
        buffer = StringBuilder()

        writeLine(oldBuffer, "Location writer", false)

        flushAndClose()

        file.delete()
        // After the reset, the next row's duration is the fix's own time, the same as for the
        // first row of a fresh writer.
        lastTimestamp = 0.0

        writer = BufferedWriter(FileWriter(file, true))
        writeLine("${header}\n", "Location writer", false)
    }

    @Synchronized
    fun recordLocation(location: LocationCustom, gait: Gait?) {
        
        // On the first row lastTimestamp is 0, so the duration equals the absolute location time.
        var duration: Double = location.time - lastTimestamp

        // Skipping reading if on gps sensors time is suddenly younger than before or unchanged.
        // - does not skip on location
        if ((duration < 0 || location.time <= 0) && type != TrainingFileType.Location) { return }

        // - does not correct on location
        if (duration > 10_000 && type != TrainingFileType.Location) {
            crashlytics.log("Duration $duration")
            crashlytics.log("This time " + location.time)
            crashlytics.log("Last time $lastTimestamp")
            crashlytics.recordException(
                    Throwable("To long time since last location")
            )
            // A large gap is reported and then stored as 1.0. For example, time 25000 after 12000
            // gives 13000, which is written as 1.0. The Location type keeps the raw gap.
            duration = 1.0
        }

        // -1 when the value is missing
        val bearing = location.bearing ?: -1f
        val verticalAccuracyMeters = location.verticalAccuracyMeters ?: -1f

        // Column order is duration, speed, latitude, longitude, accuracy, vertical accuracy,
        // bearing and altitude. Duration and speed use four decimals; the others use the six that
        // %f gives.
        buffer.append(String.format(Locale.US, "%.4f", duration)).append(";")
                .append(String.format(Locale.US,"%.4f", location.speed)).append(";")
                .append(String.format(Locale.US,"%f", location.latitude)).append(";")
                .append(String.format(Locale.US,"%f", location.longitude)).append(";")
                .append(String.format(Locale.US,"%f", location.accuracy)).append(";")
                .append(String.format(Locale.US,"%f", verticalAccuracyMeters)).append(";")
                .append(String.format(Locale.US,"%f", bearing)).append(";")
                .append(String.format(Locale.US,"%f", location.altitude))
        
        // Gait becomes a ninth column (its ordinal) only when it is present, so rows can have 8 or
        // 9 fields.
        gait?.let { buffer.append(";").append((it.ordinal)) }
        
        buffer.appendLine()

        // Updated only for rows that were recorded; a skipped reading leaves the previous time in
        // place.
        lastTimestamp = location.time

        rowCount += 1
        // The check runs after the increment, so rows 1 to 5 stay buffered and the sixth sends all
        // six to the writer with a flush. The buffer is replaced before writing so that new rows
        // start empty.
        if (rowCount > 5) {
            rowCount = 0
            val oldBuffer = buffer.toString()
            buffer = StringBuilder()
            writeLine(oldBuffer, "Location writer", true)
        }
    }
}
