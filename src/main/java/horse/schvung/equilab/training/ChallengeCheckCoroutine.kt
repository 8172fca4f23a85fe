/*
 * If the training's total distance yields ongoing challenge progress, clears the first-progress
 * flag and opens the challenge popup.
 */
package horse.schvung.equilab.training

import android.content.Intent
import app.lannetro.AppPrefs
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.network.App
import horse.schvung.equilab.reactActivities.ChallengePopupActivity
import training.Training

suspend fun checkChallengeAfterTraining(
    training: Training,
    activity: AddManualTrainingActivity,
) {
    val manager = ChallengeProgressManager
    if (manager.hasOngoingChallengeProgress(training.total.distance)) {
        AppPrefs.firstChallengeProgress = false
        // The intent uses the application context but is started from the activity, so no new-task
        // flag is needed.
        val mIntent = Intent(App.instance, ChallengePopupActivity::class.java)
        activity.startActivity(mIntent)
    }
}
