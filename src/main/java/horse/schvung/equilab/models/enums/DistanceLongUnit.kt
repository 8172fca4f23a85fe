/*
 * Describes the long-distance display unit, kilometres or miles, and converts between it and
 * meters using JScience Amount. It also gives labels and the unit the user picked. chosen reads
 * boolean flags from the SettingsActivity preferences, keyed by each entry's id; the first flag
 * that is true wins, in declaration order. With no flag set, a US default locale gives IMPERIAL
 * and any other locale gives METRIC.
 */
package horse.schvung.equilab.models.enums

import android.content.Context
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import java.util.Locale
import javax.measure.quantity.Length
import javax.measure.unit.NonSI
import javax.measure.unit.SI
import javax.measure.unit.Unit
import org.jscience.physics.amount.Amount

enum class DistanceLongUnit(
    val id: String
) {
    METRIC("metric"),
    IMPERIAL("usa");

    private fun getUnitType(): Unit<Length> {
        return when (this) {
            METRIC -> {
                SI.KILOMETER
            }
            IMPERIAL -> {
                NonSI.MILE
            }
        }
    }

    fun abbrLabel(): String {
        return when (this) {
            METRIC -> App.context.getString(R.string.unit_kilometers_short)
            IMPERIAL -> App.context.getString(R.string.unit_miles_short)
        }
    }

    /**
     * Input is in meters. For example, 1500.0 gives 1.5 for METRIC and about 0.932 for IMPERIAL.
     * Zero returns early without building an Amount.
     */
    fun convert(value: Double): Double {
        if (value == 0.0) {
            return 0.0
        }
        val converted = Amount.valueOf(value, SI.METER) // value is given in meters
        return when (this) {
            METRIC -> {
                converted.to(SI.KILOMETER).estimatedValue
            }
            IMPERIAL -> {
                converted.to(NonSI.MILE).estimatedValue
            }
        }
    }

    /**
     * Does the reverse of convert: the input is in this entry's unit, so 1.0 for IMPERIAL gives
     * 1609.344 meters.
     */
    fun convertToSI(value: Double): Double {
        val converted = Amount.valueOf(value, getUnitType())
        return converted.to(SI.METER).estimatedValue
    }

    fun fullLabel(): String {
        return when (this) {
            METRIC -> App.context.getString(R.string.unit_kilometers)
            IMPERIAL -> App.context.getString(R.string.unit_miles)
        }
    }

    /**
     * For IMPERIAL this differs from id, which is usa, so the two values are not interchangeable.
     */
    fun reactId(): String {
        return when (this) {
            METRIC -> "metric"
            IMPERIAL -> "imperial"
        }
    }

    companion object {
        fun chosen(): DistanceLongUnit {

            val sharedPreferences =
                App.context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
            for (distanceLongUnit in DistanceLongUnit.values()) {
                if (sharedPreferences.getBoolean(distanceLongUnit.id, false)) {
                    return distanceLongUnit
                }
            }

            return when (Locale.getDefault().country) {
                Locale.US.country -> IMPERIAL
                else -> METRIC
            }
        }
    }
}
