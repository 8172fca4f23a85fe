package core.app.common.dates

import org.joda.time.DateTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parses an ISO 8601 date string from React, such as "2024-03-01T00:00:00.000Z".
 */
fun String.getDateFromString(): DateTime = DateTime.parse(this)

/**
 * Formats a date the way React's navigator passes dates, as ISO 8601 in UTC.
 */
fun Date.navigatorDate(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(this)
