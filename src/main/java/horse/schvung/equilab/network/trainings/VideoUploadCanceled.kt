/*
 * Resumes the coroutine awaiting a video upload with a null URI when the upload is cancelled.
 */
package horse.schvung.equilab.network.trainings

import android.net.Uri
import com.google.android.gms.tasks.OnCanceledListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class VideoUploadCanceled(
    private val continuation: Continuation<Uri?>
) : OnCanceledListener {
    override fun onCanceled() {
        continuation.resume(null)
    }
}
