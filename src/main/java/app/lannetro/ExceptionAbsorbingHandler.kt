package app.lannetro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExceptionAbsorbingHandler(
    private val defaultHandler: Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Matched by simple class name and by message text. A null message never matches.
     */
    private fun isIgnorableException(e: Throwable): Boolean {
        if(e::class.simpleName == "CannotDeliverBroadcastException") {
            return true
        }
        if(e.message?.contains(other = "TOO_MANY_REGISTRATIONS") == true) {
            return true
        }

        return false
    }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Exceptions known to be harmless are only recorded,
        // not passed on
        if (isIgnorableException(exception)) {
            CrashReporter.recordError(
                error = Exception("Exception absorbed"),
                metadata = mapOf("message" to exception.message)
            )

            return
        }

        // For other exceptions, use the default handler
        scope.launch {
            defaultHandler.uncaughtException(thread, exception)
        }
    }
}
