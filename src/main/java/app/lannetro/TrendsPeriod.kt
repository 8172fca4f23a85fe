package app.lannetro

import org.joda.time.DateTime
import java.util.Date

/**
 * The period the trends show. id is how React names it; a custom range has none.
 */
enum class TrendsPeriod(val id: String?) {
    Weekly("weekly"),
    Monthly("monthly"),
    Yearly("yearly"),
    Total("total"),
    Custom(null);

    /**
     * The calendar period that contains today, which users without premium see; null for the
     * total and custom periods, which take every training.
     */
    fun toNonPremiumPeriod(): Pair<DateTime, DateTime>? {
        val now = Date()
        return when (this) {
            Weekly -> Pair(DateTime(PeriodUtils.startOfWeek(now)), DateTime(PeriodUtils.endOfWeek(now)))
            Monthly -> Pair(DateTime(PeriodUtils.startOfMonth(now)), DateTime(PeriodUtils.endOfMonth(now)))
            Yearly -> Pair(DateTime(PeriodUtils.startOfYear(now)), DateTime(PeriodUtils.endOfYear(now)))
            else -> null
        }
    }
}
