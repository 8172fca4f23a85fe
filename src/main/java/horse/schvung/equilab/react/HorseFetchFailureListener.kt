package horse.schvung.equilab.react

import app.lannetro.CrashReporter
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Failure listener for fetching a horse. Reports the exception to
 * CrashReporter and resumes with [map] so the JS side gets a
 * non-null bridge payload.
 */
internal class HorseFetchFailureListener(
    private val continuation: Continuation<WritableMap>,
    private val map: WritableMap,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        CrashReporter.recordNonFatal(Throwable("Could not fetch horse", exception))
        // Resumes normally rather than with an exception, so the awaiting caller gets the
        // unchanged map instead of an error.
        continuation.resume(map)
    }
}
