/*
 * Splits a seconds count into zero-padded minute and second strings, so 125.7 gives "02" and "05".
 */
package horse.schvung.equilab.models.enums

import kotlin.math.floor

object Time {
    fun toMinutes(seconds: Double): String {
        val minutes = floor(seconds / 60).toInt()
        return String.format("%02d", minutes)
    }

    fun toSecondsLeft(seconds: Double): String {
        val remainingSeconds = floor(seconds % 60).toInt()
        return String.format("%02d", remainingSeconds)
    }
}
