/*
 * Sends app errors and log lines to Firebase Crashlytics and logcat, and mirrors each non-fatal as
 * an analytics event. Almost every reporting entry point funnels into recordNonFatal, which writes
 * any extra info as Crashlytics custom keys, then records the exception, then tracks either the
 * severe or the normal analytics event. Errors from the React Native bridge come in through
 * reportJsError, which carries a map of extra data and no Java frames, or through reportJsStack,
 * which turns JS frames into Java stack elements and throws fatal ones. The object also holds one
 * lazily created Firebase Performance startup trace shared by all callers.
 */
package app.lannetro

import android.util.Log

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.JavascriptException
import com.facebook.react.util.JSStackTrace
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.metrics.Trace

import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

import com.google.firebase.perf.FirebasePerformance

object CrashReporter {
    private const val tag = "CrashReporter"
    private val crashlytics = FirebaseCrashlytics.getInstance()
    /**
     * The default Kotlin lazy is synchronized, so every caller gets the same Trace, created on
     * first access. It is not started here; callers start and stop it.
     */
    private val startupTraceLazy = lazy { FirebasePerformance.getInstance().newTrace("startup_trace_android") }


    fun getCrashlytics(): FirebaseCrashlytics {
        return crashlytics
    }

    fun getStartupTrace(): Trace {
        return startupTraceLazy.value
    }

    /**
     * The property's default JVM getter would be named getStartupTrace and clash with the function
     * above, so it is renamed.
     */
    @get:JvmName("startupTraceValue")
    val startupTrace: Trace get() = getStartupTrace()
    fun appLoadTrace(): Trace = getStartupTrace()
    fun logInfo(message: String) = log(message)

    fun log(message : String) {
        crashlytics.log(message)
        Log.d(tag, "Crashlytics log: $message")
    }

    fun setCrashKey(key : String, value : Any?) {
        // Kotlin's Any?.toString turns a null value into the string "null", so null extras are
        // still stored as keys.
        crashlytics.setCustomKey(key, value.toString())
    }

    fun recordNonFatal(
        exception: Throwable,
        extraInfo: Map<String, Any?>? = null,
        isSevere: Boolean? = false,
    ) {
        // Keys are set before recordException so they are in place when this exception is
        // recorded.
        extraInfo.orEmpty().forEach { (key, value) ->
            setCrashKey(key, value)
        }
        crashlytics.recordException(exception)

        Log.d(tag, "nonFatal: ${exception.message}")

        // A null isSevere is treated like false.
        if (isSevere == true) {
            SegmentAnalyticsEvent.SevereNonFatal.trackEvent(
                mutableMapOf(
                    "message" to exception.message,
                    "extra" to extraInfo,
                )
            )
        } else {
            SegmentAnalyticsEvent.NonFatal.trackEvent(
                mutableMapOf(
                    "message" to exception.message,
                    "extra" to extraInfo,
                )
            )
        }
    }

    /**
     * These aliases all rely on the default isSevere of false, so none of them sends the severe
     * event.
     */
    fun recordError(error: Throwable, metadata: Map<String, Any?>? = null) = recordNonFatal(error, metadata)
    fun recordException(exception: Throwable, extraInfo: Map<String, Any?>? = null) = recordNonFatal(exception, extraInfo)
    fun reportException(exception: Throwable, extraInfo: Map<String, Any?>? = null) = recordNonFatal(exception, extraInfo)
    fun reportError(exception: Throwable) = recordNonFatal(exception)
    fun report(exception: Throwable) = recordNonFatal(exception)
    fun logError(exception: Throwable, extraInfo: Map<String, Any?>? = null) = recordNonFatal(exception, extraInfo)
    fun e(exception: Throwable) = recordNonFatal(exception)

    fun recordSevereNonFatal(
        exception: Throwable,
        extraInfo: Map<String, Any?>? = null,
    ) {
        recordNonFatal(exception, extraInfo, true)
    }

    /**
     * Reports a javascript error to Crashlytics as a non-fatal without a java stack trace.
     *
     * @param domain - The domain of the error.
     * @param readableMap - Extra data to report to Crashlytics.
     */
    fun reportJsError(
        domain: String,
        readableMap: ReadableMap?,
    ) {
        // A null map gives null extra info, which recordNonFatal treats as empty.
        val readableMapStackArray = readableMap?.toHashMap()
        val e = Throwable(domain)
        // Removes the java stack trace
        e.stackTrace = arrayOf()
        recordNonFatal(
            e,
            readableMapStackArray
        )
    }

    //Formats the JS stack into what crashlytics expects. Fatal errors are re-thrown so that
    //they are not swallowed, other errors are recorded as non-fatal.
    fun reportJsStack(
        title: String,
        array: ReadableArray,
        isFatal: Boolean,
    ) {
        // The raw array is logged before conversion, so the input is still in the Crashlytics log
        // if a frame fails to convert.
        log("$title array:$array isFatal: $isFatal")
        val stackTraceElements = arrayListOf<java.lang.StackTraceElement>()
        for (i in 0 until array.size()) {
            val element = array.getMap(i)
            val lineNumber =
                if (element.hasKey("lineNumber") && !element.isNull("lineNumber")) {
                    element.getDouble("lineNumber")
                } else {
                    "0"
                }
            val methodName =
                if (element.hasKey("methodName") && !element.isNull("methodName")) {
                    "${element.getString("methodName")}@"
                } else {
                    "Unknown Function@"
                }
            val methodNameWithLineNumber = methodName + lineNumber.toString()
            // The arguments are class, method, file and line. The class is empty, and the JS
            // column (or -1) fills the line slot.
            stackTraceElements.add(
                StackTraceElement(
                    "",
                    methodNameWithLineNumber,
                    element.getString("file"),
                    if (element.hasKey("column") && !element.isNull("column")) {
                        element.getInt("column")
                    } else {
                        -1
                    },
                ),
            )
        }
        val e = JavascriptException(JSStackTrace.format(title, array))

        // Replaces the java stack trace with the JS frames
        e.stackTrace = stackTraceElements.toTypedArray()
        log(JSStackTrace.format(title, array))
        // Fatal errors are thrown to the caller without being recorded here. Non-fatal ones are
        // wrapped so the JS frames survive as the cause.
        if (isFatal) {
            throw e
        } else {
            recordNonFatal(
                Throwable("JS $title", e)
            )
        }
    }
}
