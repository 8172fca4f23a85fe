/*
 * Takes a photo with the system camera into a new file and reports its path. launchCamera creates
 * the file, stores its absolute path in currentPhotoPath and launches the capture. onPictureResult
 * later passes that stored path to onPictureTaken on success, or null otherwise.
 */
package app.media

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.lannetro.CrashReporter
import app.lannetro.ImageUtils
import java.io.File
import java.io.IOException

class CameraCapture(
        private val activity: AppCompatActivity,
        private val onPictureTaken: (String?) -> Unit
) {
        private var currentPhotoPath: String? = null

        /**
         * Registering in the constructor is required because AndroidX only accepts registration
         * before the activity reaches STARTED, so this object must be built early.
         */
        private val pictureLauncher =
                activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
                        onPictureResult(success)
                }

        private fun onPictureResult(success: Boolean) {
                // Copied to a local so the null check can smart-cast the mutable field.
                val currentPhotoPath = this.currentPhotoPath
                if (success && currentPhotoPath != null) {
                        onPictureTaken(currentPhotoPath)
                } else {
                        onPictureTaken(null)
                }

                // A null path here means a result arrived without launchCamera having stored a
                // file, and that case is recorded as non-fatal.
                if (this.currentPhotoPath == null) {
                        CrashReporter.recordNonFatal(
                                Throwable("Photo file path was not initialized")
                        )
                }
        }

        fun launchCamera() {
                // If no file is created (null or IOException), the camera is never launched and the
                // callback receives null.
                val photoFile: File? = try {
                      ImageUtils.createImageFile(activity)?.also {
                                currentPhotoPath = it.absolutePath
                        }
                } catch (e: IOException) {
                        CrashReporter.recordNonFatal(
                                Throwable("Failed to create image file path", e)
                        )
                        null
                }

                photoFile?.also {
                        val photoURI =
                                FileProvider.getUriForFile(activity, "horse.schvung.equilab.fileprovider", it)
                        pictureLauncher.launch(photoURI)
                } ?: onPictureTaken(null)
        }
}
