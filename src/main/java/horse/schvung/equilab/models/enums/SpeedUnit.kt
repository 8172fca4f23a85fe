/*
 * Lists the speed units a user can pick and supplies their localized labels and short ids. It also
 * converts speeds given in metres per second into a unit. chosen() reads the selected unit from
 * the "SettingsActivity" preferences and falls back by locale. HKM is flagged as deprecated but is
 * still handled everywhere.
 */
package horse.schvung.equilab.models.enums

import android.app.Activity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import java.util.Locale
import javax.measure.unit.NonSI
import javax.measure.unit.SI
import org.jscience.physics.amount.Amount

enum class SpeedUnit(val id: String) {
    KMH("kmh"),
    MPM("mpm"),
    HKM("hkm"),
    MKM("mkm"),
    MPH("mph");

    val isDeprecated: Boolean
        get() = this == HKM

    fun fullLabel(): String {
        val stringRes = when (this) {
            MPM -> R.string.settings_meter_per_minute_m_min
            KMH -> R.string.settings_kilometer_per_hour_km_h
            HKM -> R.string.general_hour_per_kilometer
            MKM -> R.string.unit_minutes_per_kilometer
            MPH -> R.string.settings_miles_per_hour_mph
        }
        return App.context.getString(stringRes)
    }

    fun abbrLabel(): String {
        val stringRes = when (this) {
            MPM -> R.string.unit_meter_per_minute_short
            KMH -> R.string.unit_kilometer_per_hour_short
            HKM -> R.string.unit_hours_per_kilometer_short
            MKM -> R.string.unit_minutes_per_kilometer_short
            MPH -> R.string.unit_miles_per_hour_short
        }
        return App.context.getString(stringRes)
    }

    /**
     * Input is in metres per second. Zero returns early, which also keeps the reciprocal pace
     * units from dividing by zero. For 2 m/s: MPM gives 120, KMH gives 7.2, HKM gives 1/7.2 ≈
     * 0.139 h/km, MKM gives 1/0.12 ≈ 8.33 min/km and MPH gives about 4.47.
     */
    fun convert(value: Double): Double {
        if (value == 0.0) {
            return 0.0
        }

        return when (this) {
            MPM -> value * 60 // MPM
            KMH -> {// KMH
                Amount.valueOf(value, SI.METERS_PER_SECOND).to(NonSI.KILOMETERS_PER_HOUR)
                    .estimatedValue
            }
            HKM -> {// HKM
                1 / (value * 3.6)
            }
            MKM -> {// MKM
                1 / (value * 0.06)
            }
            MPH -> {// MPH
                Amount.valueOf(value, SI.METERS_PER_SECOND).to(NonSI.MILES_PER_HOUR).estimatedValue
            }
        }
    }

    fun reactId(): String {
        return when (this) {
            MPM -> "m/min"
            KMH -> "km/h"
            HKM -> "h/km"
            MKM -> "min/km"
            MPH -> "mph"
        }
    }

    companion object {
        /**
         * Returns the first unit in declaration order whose flag is stored as true, with absent
         * flags read as false. If none is set, it returns MPH for a US default locale and KMH
         * otherwise.
         */
        fun chosen(): SpeedUnit {
            val preferences = App.context.getSharedPreferences("SettingsActivity", Activity.MODE_PRIVATE)
            for (type in values()) {
                if (preferences.getBoolean(type.id, false)) {
                    return type
                }
            }

            return if (Locale.getDefault().country == Locale.US.country) MPH else KMH
        }
    }
}
