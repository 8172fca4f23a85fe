package app.flush

import com.segment.analytics.kotlin.core.Analytics
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A declarative policy implementation that flush analytics based on a time interval.
 * @param intervalMillis The interval in milliseconds between flushes. Non-positive values disable the timer.
 */
internal class TimerFlushPolicy (val intervalMillis: Long): FlushPolicy {
    /// The job that runs the periodic flush
    private var job: Job? = null
    private var started: Boolean = false

    override fun setup(analytics: Analytics) {
        // The flag keeps repeated setup calls from launching a second timer; flush clears it so a
        // later setup starts a fresh one.
        if (!started) {
            started = true
            // runs on the analytics instance's scope and context, calling analytics.flush() on every tick
            job = analytics.analyticsScope.launch(analytics.analyticsDispatcher) {
                // A non-positive interval ends the job at once, so no tick ever runs.
                if (intervalMillis <= 0) return@launch
                while (isActive) {
                    // Runs before the first delay, so the first call happens right at setup.
                    analytics.flush()
                    delay(intervalMillis)
                }
            }
        }
    }

    override fun shouldFlush(): Boolean {
        // this will always be false because the timer is handling the flushes
        return false
    }

    override fun flush() {
        if (started) {
            started = false
            job?.cancel()
        }
    }
}
