package core.app.common

import android.app.Activity
import app.lannetro.HorseSelector

object HorseSelectionHelper {
    /**
     * A horse chosen in a React picker is tracked like one chosen in the native selector.
     */
    fun onHorseChosen(activity: Activity) {
        HorseSelector.trackHorseScreen(activity)
    }
}
