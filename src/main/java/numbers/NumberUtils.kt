package numbers

import app.lannetro.rounded

/**
 * Whole-number display of converted values; an entered weight is read back with toInt, so the
 * text holds no decimals.
 */
object NumberUtils {
    fun roundForDisplay(value: Double): Int = value.rounded

    fun format(value: Double): String = roundForDisplay(value).toString()
}
