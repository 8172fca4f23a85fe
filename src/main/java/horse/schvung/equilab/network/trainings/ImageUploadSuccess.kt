package horse.schvung.equilab.network.trainings

import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ImageUploadSuccess(
    private val imageRef: StorageReference,
    private val bitmap: Bitmap,
    private val continuation: Continuation<Uri?>
) {
    fun onUploadSuccess(it: UploadTask.TaskSnapshot) {
        // The continuation is resumed from the download URL listeners, with null if the lookup fails or is cancelled.
        imageRef.downloadUrl.addOnSuccessListener { uri ->
            continuation.resume(uri)
        }.addOnFailureListener {
            continuation.resume(null)
        }.addOnCanceledListener {
            continuation.resume(null)
        }
        // The bitmap is recycled as soon as the upload succeeds, before the URL lookup finishes.
        bitmap.recycle()
    }
}
