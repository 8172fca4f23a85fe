package app.lannetro

import org.joda.time.DateTime
import java.util.Date

/**
 * Bounds of the calendar period around a date, in local time. Weeks run Monday to Sunday; each
 * end is the last millisecond of its period.
 */
object PeriodUtils {
    fun startOfWeek(date: Date): Date {
        return DateTime(date).withDayOfWeek(1).withTimeAtStartOfDay().toDate()
    }

    fun endOfWeek(date: Date): Date {
        return DateTime(date).withDayOfWeek(7).millisOfDay().withMaximumValue().toDate()
    }

    fun startOfMonth(date: Date): Date {
        return DateTime(date).withDayOfMonth(1).withTimeAtStartOfDay().toDate()
    }

    fun endOfMonth(date: Date): Date {
        return DateTime(date).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().toDate()
    }

    fun startOfYear(date: Date): Date {
        return DateTime(date).withDayOfYear(1).withTimeAtStartOfDay().toDate()
    }

    fun endOfYear(date: Date): Date {
        return DateTime(date).dayOfYear().withMaximumValue().millisOfDay().withMaximumValue().toDate()
    }

    fun previousMonth(date: Date): Date {
        return DateTime(date).minusMonths(1).toDate()
    }

    fun toCalendarDate(date: Date): DateTime {
        return DateTime(date)
    }

    /**
     * The default trends range: from seven days before the date to the end of its day.
     */
    fun rangeStart(date: Date): Date {
        return DateTime(date).minusDays(7).toDate()
    }

    fun rangeEnd(date: Date): Date {
        return DateTime(date).millisOfDay().withMaximumValue().toDate()
    }
}

