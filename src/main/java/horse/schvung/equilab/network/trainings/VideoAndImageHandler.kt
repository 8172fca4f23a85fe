/*
 * Groups storage helpers for training media: building unique upload names, making video
 * thumbnails, checking for MP4 content and deleting stored media. One shared storage instance caps
 * upload, download and operation retries at ten seconds each. Deletion wraps the storage tasks in
 * a suspending call that resumes with true or false.
 */
package horse.schvung.equilab.network.trainings

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.R
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object VideoAndImageHandler {
    private val storage = FirebaseStorage.getInstance().apply {
        maxUploadRetryTimeMillis = 10 * 1000
        maxDownloadRetryTimeMillis = 10 * 1000
        maxOperationRetryTimeMillis = 10 * 1000
    }

    fun generateFileName(trainingId: String, filePath: String): String {
        // Keeps the extension with its dot, so "clip.mp4" gives ".mp4". A path without a dot makes
        // lastIndexOf return -1, and substring then throws.
        val extension = filePath.substring(filePath.lastIndexOf("."), filePath.length)
        // Asking for a document with no id makes Firestore generate a random id locally without
        // writing anything, and the id is used only as a unique key.
        val documentKey = FirebaseFirestore.getInstance().collection("foo").document().id
        return "${trainingId}_${documentKey}${extension}"
    }

    /**
     * Creates a thumbnail bitmap, 120 x 120 by default
     */
    fun createThumbnail(path: String): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val retriever = MediaMetadataRetriever().apply {
                setDataSource(path)
            }
            // Uses the video's own width and height, with 120 for any dimension the metadata
            // lacks. The finally block releases the retriever even if parsing throws.
            val size = try {
                val width =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                        ?: 120
                val height =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                        ?: 120
                Size(width, height)
            } finally {
                retriever.release()
            }
            ThumbnailUtils.createVideoThumbnail(File(path), size, null)
        } else {
            // Older releases use the path-based API with the mini thumbnail kind.
            ThumbnailUtils.createVideoThumbnail(
                path,
                MediaStore.Images.Thumbnails.MINI_KIND
            )
        }
    }

    fun isMp4(context: Context, uri: Uri): Boolean {
        // A null MIME type from the resolver counts as not MP4.
        return context.contentResolver.getType(uri)?.endsWith("mp4") ?: false
    }

    /**
     * Attempts to delete any training media from Firebase storage. Will first try
     * the trainingimages location, then, for videos, the trainingvideos location
     */
    suspend fun removeTrainingMedia(context: Context, fileName: String, isVideo: Boolean): Boolean {
        val imageRef = storage.getReference(context.getString(R.string.bucket_ref))
            .child("trainingimages")
            .child(fileName)
        val videoRef = storage.getReference(context.getString(R.string.bucket_ref))
            .child("trainingvideos")
            .child(fileName)

        return suspendCoroutine { co ->
            imageRef.delete().addOnSuccessListener {
                // The video entry is deleted only after the image entry is deleted, and any failed
                // delete resumes with false.
                if (isVideo) {
                    videoRef.delete().addOnSuccessListener {
                        co.resume(true)
                    }.addOnFailureListener { e ->
                        co.resume(false)
                    }
                } else {
                    co.resume(true)
                }
            }.addOnFailureListener { e ->
                co.resume(false)
            }
        }
    }
}
