/*
 * Fetches a horse by id and makes it the active horse on the UI thread.
 */
package horse.schvung.equilab.react

import android.app.Activity
import app.lannetro.TrainingSync2
import horse.schvung.equilab.network.ActiveHorseHandler

suspend fun setActiveHorseCoroutine(horseId: String, activity: Activity) {
    // A null result ends without changes.
    val horse = TrainingSync2().fetchHorse(horseId) ?: return
    activity.runOnUiThread { ActiveHorseHandler.setActiveHorse(horse) }
}
