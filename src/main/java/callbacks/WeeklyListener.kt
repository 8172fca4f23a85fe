package callbacks

import app.lannetro.TrendsPeriod
import org.joda.time.DateTime

/**
 * Told the start and end of the trends period whenever it changes, with the period's type.
 */
typealias WeeklyListener = (start: DateTime, end: DateTime, period: TrendsPeriod) -> Unit
