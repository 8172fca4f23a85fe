package common.util.base.extensions

import app.lannetro.CrashReporter

/**
 * Reports an analytics id from React that matches no known screen or event, naming the module
 * that received it. Nothing is tracked.
 */
fun reportUnknownAnalyticsId(source: Any) {
    CrashReporter.recordNonFatal(
        Throwable("Unknown analytics id"),
        mapOf("source" to source.javaClass.simpleName)
    )
}
