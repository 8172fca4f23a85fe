// Stand-in for the Android entry point of Segment's analytics-kotlin (com.segment.analytics.kotlin:android, not
// served): builds the served core Analytics for the write key, with the context as its application and the
// configuration the caller applies.
package com.segment.analytics.kotlin.android

import android.content.Context
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.Configuration

fun Analytics(writeKey: String, context: Context, configs: Configuration.() -> Unit): Analytics =
    Analytics(Configuration(writeKey, context.applicationContext).apply(configs))
