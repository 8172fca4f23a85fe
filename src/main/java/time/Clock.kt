package time

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import java.util.Date

/**
 * Current time and the date strings the app stores and sends: ISO 8601 for moments (parse reads
 * them back), yyyy-MM-dd for dates.
 */
object Clock {
    private val isoFormat = ISODateTimeFormat.dateTime()
    private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
    private val fileTimeFormat = DateTimeFormat.forPattern("yyyyMMdd_HHmmss")

    /**
     * The current moment as an ISO 8601 string.
     */
    fun now(): String {
        return DateTime().toString(isoFormat)
    }

    fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * The current time in a form that can be part of a file name.
     */
    fun currentTimeString(): String {
        return DateTime().toString(fileTimeFormat)
    }

    /**
     * Epoch milliseconds of the date.
     */
    fun ageOf(date: DateTime): Long {
        return date.millis
    }

    /**
     * A missing text gives the current moment.
     */
    fun parse(text: String?): DateTime {
        return DateTime(text)
    }

    fun format(date: Date): String {
        return format(DateTime(date))
    }

    /**
     * A missing date stays null.
     */
    @JvmName("formatNullable")
    fun format(date: Date?): String? {
        return date?.let { format(it) }
    }

    fun format(date: DateTime): String {
        return date.toString(isoFormat)
    }

    fun formatDate(date: Date): String {
        return formatDate(DateTime(date))
    }

    fun formatDate(date: DateTime): String {
        return date.toString(dateFormat)
    }

    /**
     * A missing date stays null.
     */
    fun formatDateForEvent(date: Date?): String? {
        return date?.let { formatDate(it) }
    }
}
