/*
 * Runs a repeating training-interruption reminder in a coroutine: each cycle schedules an
 * interruption, waits interruptionDelta seconds, then cancels it. startPolling returns the Job
 * that stopPolling later takes to end the loop and clear any pending interruption.
 */
package app.lannetro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.notify.ReminderScheduler
import horse.schvung.equilab.network.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

object LocationNotifier {
    private val notifier = ReminderScheduler()

    fun startPolling(
        coroutineScope: CoroutineScope,
        interruptionDelta: Int,
        interruptionDurationAmount: Int
    ): Job? {
        // From API 33 on, notifications need the runtime permission.
        if (Build.VERSION.SDK_INT >= 33) {
            val hasPermission = ContextCompat.checkSelfPermission(
                App.appContext(), Manifest.permission.POST_NOTIFICATIONS
            )
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // Null means no loop runs; stopPolling accepts this null and then only cancels the
                // interruption.
                return null
            }
        }
        return coroutineScope.launch {
            try {
                while (isActive) {
                    notifier.scheduleTrainingInterruption(interruptionDelta, interruptionDurationAmount)

                    // Seconds to milliseconds: a delta of 30 waits 30000 ms before cancelling and
                    // scheduling again.
                    delay((interruptionDelta * 1000).toLong())

                    notifier.cancelTrainingInterruption()
                }
            } catch (e: CancellationException) {
                // Cancelling the job interrupts delay with this exception, so an interruption
                // still scheduled is cleared as the coroutine ends.
                notifier.cancelTrainingInterruption()
            }
        }
    }

    fun stopPolling(pollingJob: Job?) {
        CoroutineScope(Dispatchers.Default).launch {
            pollingJob?.cancel()
            notifier.cancelTrainingInterruption()
        }
    }
}
