/*
 * Sends a "Deep Link Opened" analytics event when the intent carries a URI. The event holds the
 * referrer if one is given, every non-blank query parameter of a hierarchical URI and the whole
 * URI as "url". An intent that is null or has no data sends nothing.
 */
package app.prefs

import android.content.Intent
import com.segment.analytics.kotlin.core.Analytics
import json.JsonPropertiesBuilder
import json.put

class DeepLinkTracker(val analytics: Analytics) {
    fun trackDeepLink(referrer: String?, intent: Intent?) {
        if (intent != null && intent.data != null) {
            val eventProperties = JsonPropertiesBuilder()
            referrer?.let { eventProperties.put("referrer", referrer) }
            // Iterate through each parameter in the URI and set it into the eventProperties
            intent.data?.let {
                // Opaque URIs such as mailto: have no readable query, and
                // Uri.getQueryParameterNames throws for them, so only the url property is added.
                if (it.isHierarchical) {
                    for (param in it.queryParameterNames) {
                        val value = it.getQueryParameter(param)
                        if (value != null && value.trim().length > 0) {
                            eventProperties.put(param, value)
                        }
                    }
                }
                eventProperties.put("url", it.toString())
            }
            analytics.track("Deep Link Opened", eventProperties.build())
        }
    }
}
