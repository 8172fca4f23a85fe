/*
 * Resumes the waiting coroutine with a null URI when an image upload is cancelled, then recycles
 * the bitmap it was given.
 */
package horse.schvung.equilab.network.trainings

import android.graphics.Bitmap
import android.net.Uri
import com.google.android.gms.tasks.OnCanceledListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ImageUploadCanceled(
    private val continuation: Continuation<Uri?>,
    private val bitmap: Bitmap
) : OnCanceledListener {
    override fun onCanceled() {
        continuation.resume(null)
        bitmap.recycle()
    }
}
