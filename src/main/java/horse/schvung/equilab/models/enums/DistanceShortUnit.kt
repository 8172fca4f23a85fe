/*
 * Describes the short-distance display unit, meters or feet, and converts from meters for display.
 * chosen follows the same rules as DistanceLongUnit and uses the same preference keys and ids, so
 * one stored flag selects both units.
 */
package horse.schvung.equilab.models.enums

import android.content.Context
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import java.util.Locale
import javax.measure.unit.NonSI
import javax.measure.unit.SI
import org.jscience.physics.amount.Amount

enum class DistanceShortUnit(
    val id: String
) {
    METRIC("metric"),
    IMPERIAL("usa");

    fun abbrLabel(): String {
        return when (this) {
            METRIC -> App.context.getString(R.string.unit_meters_short)
            IMPERIAL -> App.context.getString(R.string.unit_feet_short)
        }
    }

    /**
     * METRIC returns the meter value unchanged, while IMPERIAL converts it, so 10.0 gives about
     * 32.81 feet.
     */
    fun convert(value: Double): Double {
        val converted = Amount.valueOf(value, SI.METER) // value is given in meters
        return when (this) {
            METRIC -> {
                converted.estimatedValue
            }
            IMPERIAL -> {
                converted.to(NonSI.FOOT).estimatedValue
            }
        }
    }

    companion object {
        fun chosen(): DistanceShortUnit {

            val sharedPreferences =
                App.context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
            // METRIC is checked first, so if both flags are true, METRIC wins.
            for (distanceShortUnit in DistanceShortUnit.values()) {
                if (sharedPreferences.getBoolean(distanceShortUnit.id, false)) {
                    return distanceShortUnit
                }
            }

            return when (Locale.getDefault().country) {
                Locale.US.country -> IMPERIAL
                else -> METRIC
            }
        }
    }
}
