package equilab.app.core

import android.app.Activity
import android.net.Uri
import app.lannetro.ImageUtils
import kotlin.coroutines.Continuation

/**
 * Uploads images under folder in the storage bucket and resumes the continuation once: with the
 * download uris of those that were uploaded, or with the exception that stopped it.
 */
class ImageUploadTask(
    private val continuation: Continuation<List<Uri>>,
    private val paths: List<String>,
    private val activity: Activity,
    private val folder: String
) {
    suspend fun execute() {
        continuation.resumeWith(runCatching {
            ImageUtils.uploadImages(activity, null, folder, paths).map { Uri.parse(it) }
        })
    }
}
