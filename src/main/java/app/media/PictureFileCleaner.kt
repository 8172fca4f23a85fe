/*
 * Deletes fileId.jpg for each given id from the app's external Pictures directory and skips ids
 * that have no file. The !! throws if that directory is unavailable.
 */
package app.media

import android.app.Activity
import android.os.Environment
import java.io.File

class PictureFileCleaner(private val activity: Activity) {

    fun deletePictures(fileIds: List<String>) {
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        fileIds.forEach { fileId ->
            val pictureFile = File(storageDir, "$fileId.jpg")
            if (pictureFile.exists()) {
                pictureFile.delete()
            }
        }
    }
}
