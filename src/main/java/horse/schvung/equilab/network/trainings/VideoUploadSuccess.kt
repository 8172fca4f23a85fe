/*
 * After a video upload succeeds, looks up the stored file's download URL and resumes the waiting
 * coroutine with it, or with null if the lookup fails.
 */
package horse.schvung.equilab.network.trainings

import android.net.Uri
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class VideoUploadSuccess(
    private val storageRef: StorageReference,
    private val videoFile: File,
    private val continuation: Continuation<Uri?>
) {
    fun onUploadSuccess(it: UploadTask.TaskSnapshot) {
        storageRef.downloadUrl.addOnCompleteListener { task ->
            continuation.resume(if (task.isSuccessful) task.result else null)
        }
        // This runs as soon as the lookup starts, not after it completes.
        videoFile.delete()
    }
}
