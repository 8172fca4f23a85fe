/*
 * Gets a training's data file from local storage or, if it is missing, downloads it from Firebase
 * Storage into that same local path, and then hands the file and its parsed content to the
 * optional callbacks. fetchFile decides where the file comes from, and dispatchByType does the
 * parsing for both paths. A cached file is dispatched on the calling thread. A downloaded file is
 * dispatched on an IO coroutine after the download succeeds. If the download fails, every supplied
 * callback receives null.
 */
package app.training2

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import location.stride.LocationCustom
import training.LatLongPoint as FilteredLocation
import training.TrainingPoint as Stride

class TrainingFileLoader {

    /**
     * Supplies both the local File for a training and the file name that is reused as the remote
     * object name.
     */
    private val cache: TrainingFilesManager = TrainingFilesManager(App.context)

    private val merger = TrainingFileParser()

    private val storage = FirebaseStorage.getInstance()
    /**
     * The bucket reference is resolved once, when the loader is constructed, from the bucket_ref
     * string resource.
     */
    private val storageRef = storage.getReferenceFromUrl(App.context.getString(R.string.bucket_ref))

    // Takes the file from the local cache or downloads it first, then hands the parsed content to the callbacks.
    fun fetchFile(
        type: TrainingFileType,
        trainingId: String,
        strideCallback: ((List<Stride>?) -> Unit)? = null,
        filteredLocationCallback: ((List<FilteredLocation>?) -> Unit)? = null,
        locationsCallback: ((List<LocationCustom>?) -> Unit)? = null,
        fileCallback: ((File?) -> Unit)? = null
    ) {
        // Without a signed-in user the method returns silently and no callback is invoked. The id
        // is used only in the failure report.
        val userId = AppUtils.getCurrentUserId() ?: return

        // The download below writes into this same File, so a later call for the same training
        // finds it here and skips the network.
        val file = cache.getFile(type, trainingId)

        if (file.exists()) {
            // Cached path: the callbacks run synchronously on the caller's thread.
            dispatchByType(type, file, strideCallback, filteredLocationCallback, locationsCallback, fileCallback)
        } else {
            // The file does not exist, we must fetch it.
            val fileRef = storageRef.child(type.firebaseFolder)
                .child(cache.getFileName(type, trainingId))

            // getFile streams the remote object into the local file, creating the cache entry.
            val getFilePromise = fileRef.getFile(file)

            getFilePromise.addOnSuccessListener {
                // Parsing runs on the IO dispatcher rather than inside the listener, so on this
                // path the callbacks are invoked from a background thread.
                CoroutineScope(Dispatchers.IO).launch {
                    // File fetched successfully, now we will process it
                    dispatchByType(type, file, strideCallback, filteredLocationCallback, locationsCallback, fileCallback)
                }
            }.addOnFailureListener { e ->
                CrashReporter.recordNonFatal(
                    Throwable("V2 Could not fetch file"),
                    mapOf(
                        "trainingId" to trainingId,
                        "userId" to userId,
                        "error" to e.localizedMessage,
                        "fileRef" to fileRef.path,

                        "type" to type.name
                    )
                )

                // Null, as opposed to an empty list, signals that fetching failed.
                strideCallback?.invoke(null)
                filteredLocationCallback?.invoke(null)
                locationsCallback?.invoke(null)
                fileCallback?.invoke(null)
            }
        }
    }

    private fun dispatchByType(
        type: TrainingFileType,
        file: File,
        strideCallback: ((List<Stride>?) -> Unit)? = null,
        filteredLocationCallback: ((List<FilteredLocation>?) -> Unit)? = null,
        locationsCallback: ((List<LocationCustom>?) -> Unit)? = null,
        fileCallback: ((File?) -> Unit)? = null
    ) {
        // The raw file is delivered before any parsing, for every file type.
        fileCallback?.invoke(file)
        when (type) {
            TrainingFileType.Steps -> {
                // Steps files are parsed only into strides, and the location callbacks are not
                // invoked for this type.
                strideCallback?.invoke(merger.readStrides(file))
            }
            TrainingFileType.LocationFiltered -> {
                // The same file is read twice, once as filtered lat/long points and once as
                // LocationCustom entries. Types other than these two reach only fileCallback.
                filteredLocationCallback?.invoke(merger.loadFilteredLocations(file))
                locationsCallback?.invoke(merger.readLocations(file))
            }
            else -> {}
        }
    }
}
