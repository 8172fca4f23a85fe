/*
 * Follows the same steps as loadHorse: a null id gives a null horse, and otherwise the horse is
 * fetched, then set active on the UI thread.
 */
package horse.schvung.equilab.training

import app.lannetro.TrainingSync2
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.network.ActiveHorseHandler

suspend fun loadHorseRetry(horseId: String?, activity: AddManualTrainingActivity) {
    val horse: Horse?

    if (horseId == null) {
        horse = null
    } else {
        horse = TrainingSync2().fetchHorse(horseId)
    }
    activity.runOnUiThread { ActiveHorseHandler.setActiveHorse(horse) }
}
