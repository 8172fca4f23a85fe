/*
 * Receives a broadcast and, without reading the intent or showing anything, passes the current
 * training id, when TrainingManager reports one, to CrashReporter as a non-fatal.
 */
package horse.schvung.equilab.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.training2.TrainingManager
import app.lannetro.CrashReporter

/**
 * Reports a non-fatal error for the current training, if there is one.
 */
class TrainingInterruptionNotification : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        // A null training id means no report.
        TrainingManager.getTrainingId()?.let { trainingId ->
            CrashReporter.recordNonFatal(
                Throwable("Should show training interruption notification"),
                mapOf("training_id" to trainingId),
            )
        }
    }
}
