package app.lannetro

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import app.media.PictureUploader
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Image files: copies of picked media, JPEGs written to the cache, and uploads to Firebase
 * Storage.
 */
object ImageUtils {

    /**
     * A path to the file behind the uri. Content that has no file of its own is copied into the
     * cache first. Null when it cannot be read.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return try {
            val name = queryDisplayName(context, uri)?.let { File(it).name }
                ?.takeUnless { it.isEmpty() || it == "." || it == ".." }
                ?: "media_${System.currentTimeMillis()}"
            val file = File(context.cacheDir, name)
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { input.copyTo(it) }
            } ?: return null
            file.absolutePath
        } catch (e: IOException) {
            CrashReporter.recordNonFatal(Throwable("Could not copy picked media", e))
            null
        }
    }

    fun queryDisplayName(context: Context, uri: Uri?): String? {
        uri ?: return null
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }

    /**
     * The last name in a path or url, without its last extension: "a/b.strides.csv" gives
     * "b.strides".
     */
    fun getFileNameWithoutExtension(path: String): String {
        val name = Uri.parse(path).lastPathSegment ?: path
        return name.substringAfterLast('/').substringBeforeLast('.')
    }

    /**
     * A new empty JPEG file in the app's pictures folder, which the file provider shares.
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
    }

    /**
     * Writes the bitmap as a JPEG into the cache and returns its path, or null when that fails.
     */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap): String? {
        return try {
            val file = File.createTempFile("image_", ".jpg", context.cacheDir)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file.absolutePath
        } catch (e: IOException) {
            CrashReporter.recordNonFatal(Throwable("Could not save bitmap", e))
            null
        }
    }

    /**
     * The image at path scaled and compressed as for an upload, written into the cache. Null when
     * it cannot be decoded or written.
     */
    fun compressImageToFile(context: Context, path: String): String? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        return try {
            val file = File.createTempFile("compressed_", ".jpg", context.cacheDir)
            FileOutputStream(file).use { PictureUploader().compressForUpload(bitmap).writeTo(it) }
            file.absolutePath
        } catch (e: IOException) {
            CrashReporter.recordNonFatal(Throwable("Could not compress image", e))
            null
        }
    }

    /**
     * Uploads each image, compressed, under folder in the storage bucket and returns the download
     * urls of those that succeeded.
     */
    suspend fun uploadImages(activity: Activity, horse: Horse?, folder: String, paths: List<String>): List<String> {
        val uploader = PictureUploader()
        val root = FirebaseStorage.getInstance().getReferenceFromUrl(activity.getString(R.string.bucket_ref))
        val metadata = uploader.buildUploadMetadata(horse)
        return paths.mapNotNull { path ->
            val bitmap = BitmapFactory.decodeFile(path.removePrefix("file://")) ?: return@mapNotNull null
            val bytes = uploader.compressForUpload(bitmap).toByteArray()
            uploader.uploadBytes(bytes, root.child(folder).child("${getFileNameWithoutExtension(path)}.jpg"), metadata)
        }
    }
}
