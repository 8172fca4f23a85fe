/*
 * Resumes the coroutine awaiting a video upload with a null URI when the upload fails, and the
 * exception is dropped.
 */
package horse.schvung.equilab.network.trainings

import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class VideoUploadFailure(
    private val continuation: Continuation<Uri?>
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        continuation.resume(null)
    }
}
