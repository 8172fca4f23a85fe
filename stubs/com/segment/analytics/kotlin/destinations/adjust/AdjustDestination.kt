// Stand-in for Segment's Adjust destination (com.segment.analytics.kotlin.destinations:adjust, not served; it
// hands events to Adjust's SDK and server): a destination plugin under Adjust's key that forwards nothing.
package com.segment.analytics.kotlin.destinations.adjust

import com.segment.analytics.kotlin.core.platform.DestinationPlugin

class AdjustDestination : DestinationPlugin() {
    override val key = "Adjust"
}
