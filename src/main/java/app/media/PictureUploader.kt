/*
 * Uploads a bitmap as a horse or user profile picture to Firebase Storage and stores its URL in
 * Firestore. uploadPicture makes a full JPEG (longest side capped at 1200) and a 150x150
 * thumbnail. uploadBytes then sends both at once under storageType/id/full and /thumb, each
 * resolving to a download URL or null. Only if both succeed does updatePictureRef write the
 * thumbnail URL to the document's "picture" field. The callback gets that URL or null.
 */
package app.media

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.HandleGlideCache
import java.io.ByteArrayOutputStream
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PictureUploader {

    fun compressForUpload(bitmap: Bitmap): ByteArrayOutputStream {
        val baos = ByteArrayOutputStream()
        val width = bitmap.width
        val height = bitmap.height
        val maxDimension = 1200
        var final = bitmap
        // Example: 3000x2000 takes the width branch, so newHeight = 2000*1200/3000 = 800. Integer
        // division truncates. An oversized square image goes to the else branch and becomes
        // 1200x1200.
        if (width > maxDimension || height > maxDimension) {
            if (width > height) {
                val newHeight = (height * maxDimension / width)
                final = Bitmap.createScaledBitmap(bitmap, maxDimension, newHeight, true)
            } else {
                val newWidth = (width * maxDimension / height)
                final = Bitmap.createScaledBitmap(bitmap, newWidth, maxDimension, true)
            }
        }
        // Images already within the limit are still re-encoded as JPEG at quality 75.
        final.compress(Bitmap.CompressFormat.JPEG, 75, baos)
        return baos
    }

    fun buildUploadMetadata(horse: Horse?): StorageMetadata {
        val metadataBuilder = StorageMetadata.Builder()
            .setContentType("image/jpg")
            .setCustomMetadata("User", AppUtils.getCurrentUserId())

        // The Horse tag is added only for horse uploads. The User tag is always set from the
        // current user id.
        if (horse != null) {
            metadataBuilder.setCustomMetadata("Horse", horse.id)
        }

        return metadataBuilder.build()
    }

    suspend fun updatePictureRef(ref: DocumentReference, url: String): Boolean {
        // The continuation resumes once with true or false. Update failures are reported to
        // CrashReporter, not thrown to the caller.
        return suspendCoroutine {
            ref
                .update(mapOf("picture" to url))
                .addOnSuccessListener { task -> it.resume(true) }
                .addOnFailureListener { exception ->
                    CrashReporter.recordNonFatal(Throwable("Failed to update picture ref", exception))
                    it.resume(false)
                }
        }
    }

    /**
     * Returns null when either the upload or the download-URL lookup fails, so callers only need a
     * null check.
     */
    suspend fun uploadBytes(bytes: ByteArray, ref: StorageReference, metadata: StorageMetadata): String? {
        return suspendCoroutine { continuation ->
            ref.putBytes(bytes, metadata)
                .addOnSuccessListener {
                    // The download URL can only be requested after putBytes succeeds. The
                    // resulting Uri is passed on as a string.
                    ref.downloadUrl
                        .addOnSuccessListener { task -> continuation.resume(task.toString()) }
                        .addOnFailureListener { exception ->
                            CrashReporter.recordNonFatal(Throwable("Failed to get download url", exception))
                            continuation.resume(null)
                        }
                    // Runs right after a successful upload, before and regardless of the URL
                    // lookup's outcome.
                    HandleGlideCache.recordTimestamp(ref)
                }
                .addOnFailureListener { task ->
                    CrashReporter.recordNonFatal(
                        Throwable("Failed to upload image", task),
                        mapOf("path" to ref.path)
                    )
                    continuation.resume(null)
                }
        }
    }

    fun uploadPicture(bitmap: Bitmap, horse: Horse? = null, callback: (String?) -> Unit) {
        val baos = compressForUpload(bitmap)
        val smallBaos = ByteArrayOutputStream()
        // The thumbnail is taken from the original bitmap, not the scaled one. ThumbnailUtils
        // crops it to the centre and encodes it at full quality.
        ThumbnailUtils.extractThumbnail(bitmap, 150, 150).compress(
            Bitmap.CompressFormat.JPEG,
            100,
            smallBaos
        )
        val storage = FirebaseStorage.getInstance()
        val root = storage.getReferenceFromUrl(App.getInstance().getString(R.string.bucket_ref))
        val storageType = if (horse != null) "horseprofile" else "userprofile"
        val id = horse?.id ?: AppUtils.getCurrentUserId()

        val uploadMetadata = buildUploadMetadata(horse)

        if (id != null) {
            val ref: DocumentReference = if (horse != null) {
                Horse.documentRef(id)
            } else {
                UserData.documentRef(id)
            }
            val profileReference = root.child(storageType).child(id).child("full")
            val smallProfileReference = root.child(storageType).child(id).child("thumb")

            // This scope is not tied to any lifecycle, and the callbacks below run on a Default
            // dispatcher thread, not the main thread.
            CoroutineScope(Dispatchers.Default).launch {
                val fullImageDef = async { uploadBytes(baos.toByteArray(), profileReference, uploadMetadata) }
                val smallImageDef = async { uploadBytes(smallBaos.toByteArray(), smallProfileReference, uploadMetadata) }
                // Both uploads are already running, so the order of the awaits does not delay
                // either one.
                val smallUrl = smallImageDef.await()
                val downloadUrl = fullImageDef.await()
                if (downloadUrl != null && smallUrl != null) {
                    // The document gets the thumbnail URL. The full image's URL is only checked
                    // for null.
                    val updated = updatePictureRef(ref, smallUrl)
                    if(updated) {
                        callback.invoke(smallUrl)
                    } else {
                        callback.invoke(null)
                    }
                } else {
                   callback.invoke(null)
                }
            }
        } else {
            callback.invoke(null)
        }
        // Set on every call, before the uploads finish and whatever their outcome.
        val currentDatetime = Calendar.getInstance().timeInMillis
        App.pictureGlideMode = "oldPictureGlide$currentDatetime"
    }
}
