/*
 * Wraps the thread's previous uncaught-exception handler. Exceptions matching known harmless
 * patterns are recorded and swallowed, so the thread's default handling never sees them; all
 * others go to the wrapped handler.
 */
package app.lannetro

class ExceptionAbsorbingHandler(
    private val defaultHandler: Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {
    /**
     * Matches by simple class name alone, so a class with that name in any package counts. The
     * message check is a case-sensitive substring match, and a null message is never ignorable.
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
            // Only the message is recorded, so the original stack trace is not kept.
            CrashReporter.recordError(
                error = Exception("Exception absorbed"),
                metadata = mapOf("message" to exception.message)
            )

            return
        }

        // For other exceptions, use the default handler
        defaultHandler.uncaughtException(thread, exception)
    }
}
