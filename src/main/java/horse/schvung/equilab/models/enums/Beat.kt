/*
 * Defines the only heart-rate unit, beats per minute: convert turns a per-second value into a
 * per-minute one (2.0 gives 120.0), and chosen always returns it.
 */
package horse.schvung.equilab.models.enums

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App

enum class Beat {
    BPM;

    fun convert(value: Double): Double {
        return value * 60
    }

    fun abbrLabel(): String {
        return App.context.getString(R.string.unit_beats_per_minute)
    }

    companion object {
        fun chosen(): Beat {
            return Beat.BPM
        }
    }
}
