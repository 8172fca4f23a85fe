/*
 * Runs the steps that follow a training in a fixed order. It checks for ongoing challenge progress
 * against the training's distance, then updates challenge progress with this training. Next it
 * asks the React module to fetch calendar data for the horse, tracks the training, and finishes
 * the screen with a summary.
 */
package horse.schvung.equilab.duringTraining

import horse.schvung.equilab.network.App
import training.Training

class CalendarFetchCoroutine(private val training: Training, private val activity: AfterTrainingActivity) {
    suspend operator fun invoke() {
        val goal = training.total.distance

        // Read before updateChallengeProgress runs, so it reflects progress from before this training was
        // counted.
        val hasPendingUpdates =
            ChallengeProgressManager.hasOngoingChallengeProgress(goal)

        ChallengeProgressManager.updateChallengeProgress(training)
        val module = AfterTrainingActivity.getReactModule(activity)

        // If the activity has no React module, the calendar fetch is skipped; the React context
        // passed along can itself be null.
        module?.useCalendarFetcherService(
            App.instance.reactNativeHost.reactInstanceManager?.currentReactContext,
            training.horse
        )

        AfterTrainingActivity.trackTrainingFromHolder(activity, training)
        // Gets the flag read before the update, not the state after it.
        AfterTrainingActivity.finishWithSummary(activity, hasPendingUpdates)
    }
}
