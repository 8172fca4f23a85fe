/*
 * Stops the tracker at the given date and stores the returned training on the activity. When a
 * training comes back, it records the training's id and marks tracking as not active. A save
 * pending from earlier then runs, and the motion-drop dialog shows if validation flagged missing
 * half-motion values.
 */
package horse.schvung.equilab.duringTraining

import elrelio.ValidationIssue
import java.util.Date

class SaveTrainingCoroutine(
    private val activity: AfterTrainingActivity,
    private val tracker: TrainingTracker,
    private val date: Date
) {
    suspend operator fun invoke() {
        // A null result from stopTracking leaves the rest of this method skipped.
        AfterTrainingActivity.setDataTraining(activity, tracker.stopTracking(date))
        if (AfterTrainingActivity.getDataTraining(activity) != null) {
            AfterTrainingActivity.setTrainingId(activity, AfterTrainingActivity.getDataTraining(activity)?.id)

            // Captured before setNotActiveTraining runs, so the order of these two calls matters.
            val saved = AfterTrainingActivity.isTrainingFinished(activity)
            // Tracking has stopped: a later save goes through at once, one pressed while it ran goes on now.
            AfterTrainingActivity.setNotActiveTraining(activity, true)
            if (saved)
                AfterTrainingActivity.saveWhenReady(activity)

            val error = AfterTrainingActivity.getDataTraining(activity)?._error
            // The error map is keyed by issue id, and only this one issue opens the dialog.
            if (error != null && error.containsKey(ValidationIssue.HALF_MOTION_VALUES_MISSING.id))
                AfterTrainingActivity.onMotionDropDialog(activity)
        }
    }
}
