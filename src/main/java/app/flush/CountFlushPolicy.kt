package app.flush

import com.segment.analytics.kotlin.core.BaseEvent

/**
 * A declarative policy implementation that flush analytics based on the number of events.
 * @param threshold Total number of events for each flush. Values below 1 are replaced by 20.
 */
internal class CountFlushPolicy(threshold: Int) : FlushPolicy {
    private var count: Int = 0
    private var threshold: Int = threshold
        set(value) { field = if (value < 1) 20 else value  }

    init {
        // goes through the setter so that invalid thresholds are replaced
        this.threshold = threshold
    }

    /**
     * True from the threshold-th execute onward, e.g. threshold 20 gives true on the 20th event,
     * and stays true until reset sets the count back to 0.
     */
    override fun shouldFlush(): Boolean { return count >= threshold }
    override fun execute(event: BaseEvent) {
        count++
    }
    override fun reset() {
        count  = 0
    }
}
