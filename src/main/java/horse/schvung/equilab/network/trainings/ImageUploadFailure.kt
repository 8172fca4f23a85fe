/*
 * When an image upload fails, resumes the waiting coroutine with a null URI, frees the bitmap and
 * records a non-fatal error tagged with the training's id.
 */
package horse.schvung.equilab.network.trainings

import android.graphics.Bitmap
import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import app.lannetro.CrashReporter
import training.Training
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ImageUploadFailure(
    private val continuation: Continuation<Uri?>,
    private val bitmap: Bitmap,
    private val training: Training
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        continuation.resume(null)
        // The bitmap cannot be drawn or reused after this call.
        bitmap.recycle()
        CrashReporter.recordNonFatal(
            Throwable("Failed to upload training image", it),
            mapOf("trainingId" to training.id)
        )
    }
}
