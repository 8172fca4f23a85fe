package horse.schvung.equilab.react

import com.facebook.react.bridge.Arguments
import com.google.android.gms.tasks.OnFailureListener
import app.lannetro.CrashReporter
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import com.facebook.react.bridge.WritableMap

/**
 * Failure listener for the public user data listener. Resumes the suspending
 * continuation with an empty map after the exception has been reported
 * via [CrashReporter].
 */
internal class PublicUserFailureListener(
    private val continuation: Continuation<WritableMap>,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        CrashReporter.recordNonFatal(
            Throwable("Public user data listener failed", exception))
        // Resumes with an empty map, not an exception, so a failed read looks the same as a null
        // snapshot.
        continuation.resume(Arguments.createMap())
    }
}
