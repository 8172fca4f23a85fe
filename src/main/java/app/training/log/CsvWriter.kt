/*
 * Base class for the CSV writers that keep training logs: it holds state that subclasses share (a
 * row buffer, a row counter and the timestamp of the last row) and leaves the output writer to
 * each subclass. Rows collect in the buffer and go out through writeLine, which writes and
 * optionally flushes. Any IOException is passed to reportException, which logs it to Crashlytics
 * and does not rethrow. flushAndClose is meant to be the last call, since it writes the remaining
 * buffer and then closes the writer.
 */
package app.training.log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedWriter
import java.io.IOException
import java.util.Locale

abstract class CsvWriter {
    abstract val writer : BufferedWriter
    var rowCount: Int = 0
    var buffer = StringBuilder()
    var lastTimestamp : Double = 0.0
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Logs the localized message, message and cause when an exception is given, then the key. It
     * then records a new Exception named "CsvFileWriter" rather than the caught one, so the logged
     * key is what shows where the failure happened.
     */
    fun reportException(exception: IOException?, key: String) {
        val builder = StringBuilder().append("in ").append(key).append(" exception ")

        exception?.let {
            val locMessage =
                    exception.localizedMessage
            val message = exception.message
            val cause = exception.cause.toString()

            StringBuilder().append("reportException locMessage: $locMessage")
            StringBuilder().append("reportException message: $message")
            StringBuilder().append("reportException cause: $cause")

            crashlytics.log("locMessage: $locMessage")
            crashlytics.log("Message: $message")
            crashlytics.log("Cause: $cause")
        }

        crashlytics.log("Key: $key")
        crashlytics.recordException(Exception("CsvFileWriter"))
    }

    /**
     * US locale keeps the decimal point a dot on every device, so it never collides with the ";"
     * separator; for example, 1.23456 becomes "1.2346".
     */
    fun formatFloat(float: Number) : String {
        return String.format(Locale.US, "%.4f", float)
    }

    val separator = ";"

    /**
     * Failures are reported but not rethrown, so the caller goes on and that line may never reach
     * the file.
     */
    fun writeLine(line: String, errorKey: String, flush: Boolean) {
        try {
            writer.write(line)
            if (flush) writer.flush()
        } catch (exception: IOException) {
            reportException(exception, errorKey)
        }
    }

    /**
     * The buffered rows are written before the flush and close. Afterwards this writer cannot be
     * used again unless a subclass assigns a new one.
     */
    fun flushAndClose() {
        try {
            writer.write(buffer.toString())
            writer.flush()
            writer.close()
        } catch (exception: IOException) {
            reportException(
                    exception,
                    "Buffered Writer Last"
            )
        }
    }

    companion object
}
