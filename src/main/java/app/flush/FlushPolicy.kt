package app.flush

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent

/**
 * Custom flush policy interface. Add custom flush logic by implementing this interface and attaching it to analytics instance.
 */
interface FlushPolicy {
    /**
     * Called when the policy is attached to the analytics client.
     * @param analytics the implementing analytics instance
     */
    fun setup(analytics: Analytics) {}
    /**
     * Called for each event received, so the policy can update its state.
     * @param event the event which is being received
     */
    fun execute(event: BaseEvent) {}
    /**
     * Tells whether the events should be flushed now.
     */
    fun shouldFlush(): Boolean

    /**
     * Stops any work the policy has started.
     */
    fun flush() {}

    /**
     * Resets the policy's state, e.g. its event count.
     */
    fun reset() {}
}
