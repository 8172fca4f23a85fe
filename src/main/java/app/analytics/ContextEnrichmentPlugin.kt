// Analytics.userInfo is internal in the served Segment core; this plugin keeps it in step as the events pass.
@file:Suppress("INVISIBLE_REFERENCE")
package app.analytics

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.EventType
import com.segment.analytics.kotlin.core.IdentifyEvent
import com.segment.analytics.kotlin.core.platform.Plugin

/**
 * Runs as a Before plugin so every event is enriched before later plugins and destinations receive
 * it.
 */
class ContextEnrichmentPlugin:Plugin {
    override val type: Plugin.Type = Plugin.Type.Before
    override lateinit var analytics: Analytics

    override fun execute(event: BaseEvent): BaseEvent {
        // Identify replaces all cached identity fields; Alias changes only the anonymous id.
        if (event.type == EventType.Identify) {
            analytics.userInfo.userId = event.userId
            analytics.userInfo.anonymousId = event.anonymousId
            // The cast holds because the type was checked as Identify.
            analytics.userInfo.traits = (event as IdentifyEvent).traits
        } else if (event.type == EventType.Alias) {
            analytics.userInfo.anonymousId = event.anonymousId
        } else {
            // Stamp the cached user identity onto all other events
            if (analytics.userInfo.userId != null) {
                event.userId = analytics.userInfo.userId.toString()
            }
            if (analytics.userInfo.anonymousId != null) {
                event.anonymousId = analytics.userInfo.anonymousId.toString()
            }
        }
        return event
    }
}
