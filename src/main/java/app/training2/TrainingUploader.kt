/*
 * Sends a finished training to Firestore and its data files to Firebase Storage, and reports each
 * outcome through UploadResultCallback, where null means success. uploadTraining first tries to
 * rebuild a training whose gait times are all under one second from its local Steps and
 * LocationFiltered files. It then pulls a future date back to an estimated start time and
 * merge-writes the document. It also fills city, county and state by reverse geocoding in the
 * background. uploadFile attaches metadata taken from the current app settings. It records the
 * upload session URI in the "UploadTrainingHandler" preferences under the file name, clears that
 * record on success or failure, and then deletes local copies.
 */
package app.training2

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training3.TrainingCreator
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import app.geo.Geocoding
import java.io.File
import java.io.FileNotFoundException
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import training.Training

class TrainingUploader {

    /**
     * The exception is null on success. Being a fun interface, it can be passed as a lambda.
     */
    fun interface UploadResultCallback {
        fun onResult(exception: Exception?)
    }

    /**
     * A training counts as too short only when walk, trot and canter are each below 1.0. The total
     * time is not checked. Every true result also records a non-fatal report.
     */
    private fun isTooShort(training: Training): Boolean {
        if (
            training.walk.time < 1.0 &&
            training.trot.time < 1.0 &&
            training.canter.time < 1.0
        ) {
            CrashReporter.log("Userid ${AppUtils.getCurrentUserId()!!}")
            CrashReporter.log("Trainingid ${training.id}")
            CrashReporter.recordNonFatal(Throwable("Training is shorter than one second"))
            return true
        }
        return false
    }

    /**
     * The tolt and jump flags are read from AppUtils at call time, so each upload carries whatever
     * is active at that moment.
     */
    fun buildMetadata(): StorageMetadata {
        val isIcelandic = AppUtils.isIcelandicActiveHorse()
        val isShowJumps = AppUtils.isShowJumpsSelected()
        return StorageMetadata.Builder()
            .setContentType("text/csv")
            .setCustomMetadata("processTolt", if (isIcelandic) "yes" else "no")
            .setCustomMetadata("processJumps", if (isShowJumps) "yes" else "no")
            .setCustomMetadata("platform", "android")
            .setCustomMetadata("dev", "prod")
            .setCustomMetadata("buildNumber", "14637")
            .build()
    }

    /**
     * This preferences file holds the upload session URIs, keyed by the local file name.
     */
    private fun getPreferences(): SharedPreferences {
        return App.context.getSharedPreferences("UploadTrainingHandler", Context.MODE_PRIVATE)
    }

    /**
     * uploadFile passes the file name as trainingId here, so the report field can hold either
     * value.
     */
    private fun logUploadError(e: Exception?, trainingId: String?, type: TrainingFileType) {
        val hasInternet = AppUtils.hasInternet(App.context)
        CrashReporter.recordNonFatal(
            Throwable("UploadTrainingHandler Error ${type.name}", e),
            mutableMapOf(
                "type" to type.name,
                "trainingId" to trainingId,
                "hasInternet" to hasInternet
            )
        )
    }

    /**
     * This method returns true if the training was successfully repaired.
     */
    private fun repairTraining(training: Training): Boolean {
        val filesManager = TrainingFilesManager(App.context)
        // The training is rebuilt from the locally stored Steps and LocationFiltered files for the
        // same id.
        val trainingSession = TrainingFileParser().parseDetailedTraining(
            filesManager.getFile(TrainingFileType.Steps, training.id),
            filesManager.getFile(TrainingFileType.LocationFiltered, training.id),
            training.id
        )

        // Both checks require a non-null id. This one also requires at least one training point,
        // and the next requires at least one non-NaN lat/long. Repair is attempted only if both
        // hold.
        val trainingHasStringAndId =
            trainingSession.id != null &&
                trainingSession.training_points.size > 0
        val hasLatlongs =
            trainingSession.id != null &&
                trainingSession.nonNanLatlongs.size > 0
        if (trainingHasStringAndId && hasLatlongs) {
            // This should edit the training in place.
            val trainingCreator = TrainingCreator()
            trainingCreator.fillTraining(trainingSession, training)
            // The filled training is checked again, because the parsed data can still give times
            // under one second. In that case a second report is recorded and false is returned.
            if (isTooShort(training)) {
                CrashReporter.log("Userid ${AppUtils.getCurrentUserId()!!}")
                CrashReporter.log("Trainingid ${training.id}")
                CrashReporter.recordNonFatal(Throwable("Training is shorter than one second and fix did not work"))
                return false
            }
            return true
        } else {
            return false
        }
    }

    fun uploadTraining(training: Training, callback: UploadResultCallback?) {
        if (isTooShort(training)) {
            // The repair result is ignored, so the upload goes ahead even when repair failed.
            repairTraining(training)
        }

        if (training.date > Timestamp.now()) {
            // Try fixing the date
            CrashReporter.recordNonFatal(
                Throwable("Training date in future"),
                mapOf(
                    "date" to training.date,
                    "Current date from calendar" to Date(Calendar.getInstance().timeInMillis)
                )
            )
            // The start is estimated as now minus total.time, converted from seconds to
            // milliseconds. For example, 5400 puts it 90 minutes before now.
            val estimateTrainingStart = Date().time - (training.total.time * 1000).toLong()

            // The date is changed on the training object itself before the write, so the caller's
            // instance also sees the corrected date.
            training.date = Timestamp(Date(estimateTrainingStart))
        }

        CrashReporter.log("Training: $training")

        try {
            // A null privacy is only reported. The document is still written.
            if (training.privacy == null) {
                CrashReporter.recordNonFatal(
                    Throwable("Will upload training with privacy being null"),
                    mutableMapOf("training_id" to training.id)
                )
            }

            // With SetOptions.merge, fields present remotely but absent from the object are kept.
            Training.documentRef(training.id)
                .set(training, SetOptions.merge())
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        // Now delete the file
                        val filesManager = TrainingFilesManager(App.context)
                        // Only the local Training-type file is removed once the document write
                        // succeeds. Data files are handled by uploadFile.
                        filesManager.deleteFileByName(
                            TrainingFilesManager(App.context).getFileName(TrainingFileType.Training, training.id)
                        )
                        callback?.onResult(null)
                    } else {
                        logUploadError(it.exception, training.id, TrainingFileType.Training)
                        callback?.onResult(it.exception)
                    }
                }
        } catch (e: FirebaseException) {
            // Only exceptions thrown while issuing the call land here. Asynchronous write failures
            // arrive in the completion listener instead.
            CrashReporter.log("FirebaseException: ${e.message}")
            CrashReporter.recordNonFatal(Throwable("Upload training failed"))
        }

        // Geocoding starts whether or not the document write succeeds, and it is not ordered
        // relative to that write.
        training.latitude?.let { lat ->
            val lng = training.longitude
            if (lng != null) {
                CoroutineScope(Dispatchers.Default).launch {
                    val addresses = Geocoding.reverseGeocode(lat, lng)
                    // Only the first result is used. If there are no results, all three fields
                    // become null and are merged into the document as nulls.
                    val address = addresses?.firstOrNull()

                    training.city = address?.locality
                    training.county = address?.subAdminArea
                    training.state = address?.adminArea

                    val otherTrainingFields = mapOf(
                        "city" to training.city,
                        "county" to training.county,
                        "state" to training.state
                    )

                    // This second merge write has no listener, and its outcome never reaches the
                    // callback.
                    Training.documentRef(training.id)
                        .set(otherTrainingFields, SetOptions.merge())
                }
            }
        }
    }

    fun uploadFile(file: File, trainingFileType: TrainingFileType, callback: UploadResultCallback?) {
        // Without a signed-in user the method returns and no callback is invoked.
        val userId = AppUtils.getCurrentUserId() ?: return

        if (!file.exists()) {
            CrashReporter.log("File type is ${trainingFileType.suffix}")
            CrashReporter.log("File name is ${file.name}")
            CrashReporter.recordNonFatal(Throwable("File does not exist on upload"))
            callback?.onResult(FileNotFoundException(file.name))
            return
        }

        val metadata = buildMetadata()

        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReferenceFromUrl(App.context.getString(R.string.bucket_ref))

        // Per-user types are stored under folder/userId/name, and all others under folder/name.
        val fileRef = if (trainingFileType.sortFilesPerUser()) {
            storageRef.child(trainingFileType.firebaseFolder).child(userId).child(file.name)
        } else {
            storageRef.child(trainingFileType.firebaseFolder).child(file.name)
        }

        // We check if the file was maybe uploaded in the past
        val preferences = getPreferences()
        // A session is resumed only when a URI is stored under the file name and the
        // "SessionURIAcc"+name entry differs from "Finished". If that entry is absent, the default
        // "Finished" makes the condition false, and a fresh upload starts.
        val uploadPromise = if (preferences.contains(file.name) &&
            preferences.getString("SessionURIAcc" + file.name, "Finished") != "Finished"
        ) {
            val uri = Uri.parse(preferences.getString(file.name, "error"))
            // The stored session URI is passed as the third argument so the upload continues that
            // session.
            fileRef.putFile(Uri.fromFile(file), metadata, uri)
        } else {
            fileRef.putFile(Uri.fromFile(file), metadata)
        }

        uploadPromise.addOnFailureListener {
            val pref = getPreferences()
            // The stored URI is dropped on failure, so the next attempt starts a new session.
            pref.edit().remove(file.name).apply()

            logUploadError(it, file.name, trainingFileType)

            callback?.onResult(it)
        }.addOnProgressListener {
            // Record the upload uri
            val downloadUri = it.uploadSessionUri

            // Each progress event that carries a session URI overwrites the stored one, which
            // keeps the latest session available for resuming.
            if (downloadUri != null) {
                val pref = getPreferences()
                pref.edit().putString(file.name, downloadUri.toString()).apply()
            }
        }.addOnSuccessListener {
            // Upload is done
            val pref = getPreferences()
            pref.edit().remove(file.name).apply()

            // Delete the file from cache
            val filesManager = TrainingFilesManager(App.context)
            // The cache entry is removed by name through the files manager. The given File itself
            // is deleted only for types whose shouldBeDeleted() is true.
            filesManager.deleteFileByName(file.name)

            if (trainingFileType.shouldBeDeleted()) {
                file.delete()
            }
            callback?.onResult(null)
        }
    }
}
