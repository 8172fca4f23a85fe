/*
 * Represents the two mass units offered, giving localized labels and a fixed short code for each.
 * It converts between kilograms and the unit using JScience Amount, treating kilograms as the
 * stored form. It also reads the user's chosen unit from shared preferences, falling back to a
 * locale-based default.
 */
package horse.schvung.equilab.models.enums

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App

import java.util.Locale

import javax.measure.quantity.Mass
import javax.measure.unit.NonSI
import javax.measure.unit.SI
import javax.measure.unit.Unit

import org.jscience.physics.amount.Amount

enum class WeightUnit(val id: String) {
    POUND("pound"),
    KG("kg");

    fun fullLabel(): String {
        val stringId = when (this) {
            POUND -> R.string.unit_pound
            KG -> R.string.unit_kilogram
        }
        return App.instance.getString(stringId)
    }

    fun abbrLabel(): String {
        val stringId = when (this) {
            POUND -> R.string.unit_pound_short
            KG -> R.string.unit_kilogram_short
        }
        return App.instance.getString(stringId)
    }

    /**
     * Treats the input as kilograms and expresses it in this unit, e.g. 1.0 with POUND gives about
     * 2.2046, and with KG it is returned unchanged.
     */
    fun convert(value: Double): Double {
        return Amount.valueOf(value, SI.KILOGRAM).let {
            when (this) {
                POUND -> it.to(NonSI.POUND).estimatedValue
                KG -> it.estimatedValue
            }
        }
    }

    /**
     * Inverse of convert: reads the value in this unit and returns kilograms, e.g. 10 pounds gives
     * about 4.536.
     */
    fun convertToSI(value: Double): Double {
        return Amount.valueOf(value, this.getUnitType())
            .to(SI.KILOGRAM).estimatedValue
    }
    fun convertToSI(value: Int): Double = convertToSI(value.toDouble())

    /**
     * Fixed codes that do not depend on locale, unlike abbrLabel.
     */
    fun reactId(): String {
        return when (this) {
            POUND -> "lb"
            KG -> "kg"
        }
    }

    private fun getUnitType(): Unit<Mass> {
        return when (this) {
            POUND -> NonSI.POUND
            KG -> SI.KILOGRAM
        }
    }

    companion object {
        /**
         * Each unit's id is a boolean key in the "SettingsActivity" preferences, and the first
         * true one in declaration order wins, so POUND beats KG if both are set. If neither is
         * set, a US default locale gives POUND and any other gives KG.
         */
        fun chosen(): WeightUnit {
            val settings = App.instance
                .getSharedPreferences("SettingsActivity", 0)
            for (unit in values())
                if (settings.getBoolean(unit.id, false))
                    return unit

            return if (Locale.getDefault().country == Locale.US.country) {
                POUND
            } else {
                KG
            }
        }
    }
}
