/*
 * Picks the user's temperature unit and converts Celsius readings into it through JScience
 * amounts.
 */
package horse.schvung.equilab.models.enums

import android.content.Context
import horse.schvung.equilab.network.App
import java.util.Locale
import javax.measure.unit.NonSI
import javax.measure.unit.SI
import org.jscience.physics.amount.Amount

enum class TemperatureUnit(val id: String) {
    Celsius("celsius"),
    Fahrenheit("fahrenheit");

    companion object {
        /**
         * Each unit id is a boolean key in the "SettingsActivity" preferences, checked in
         * declaration order, so Celsius wins if both are true. With neither set, the US country
         * locale gives Fahrenheit and any other locale gives Celsius.
         */
        fun chosen(): horse.schvung.equilab.models.enums.TemperatureUnit {
            val prefs =
                App.context.getSharedPreferences(
                    "SettingsActivity",
                    Context.MODE_PRIVATE
                )

            for (temp in values()) {
                if (prefs.getBoolean(temp.id, false)) {
                    return temp
                }
            }

            return if (Locale.getDefault().country == Locale.US.country) Fahrenheit
            else Celsius
        }
    }

    /**
     * Returns the same strings as id.
     */
    fun reactId() =
            when (this) {
                Fahrenheit -> "fahrenheit"
                Celsius -> "celsius"
            }

    fun fullLabel() =
            when (this) {
                Fahrenheit -> "Fahrenheit"
                Celsius -> "Celsius"
            }

    fun abbrLabel() =
            when (this) {
                Fahrenheit -> "F°"
                Celsius -> "C°"
            }

    /**
     * value must be in Celsius: Celsius returns it unchanged, and Fahrenheit maps 20 to 68.
     */
    fun convert(value: Double) =
            Amount.valueOf(value, SI.CELSIUS).let {
                when (this) {
                    Celsius -> it.estimatedValue
                    Fahrenheit -> it.to(NonSI.FAHRENHEIT).estimatedValue
                }
            }
}
