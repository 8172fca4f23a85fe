package app.lannetro

import android.content.Context
import android.widget.Toast
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training2.TrainingUploader
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.R
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.trainings.DownloadTrainings
import training.Training
import org.joda.time.DateTime
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Copies the user's calendar trainings back up to storage as new trainings, each with a new id and
 * a new date. Up to two data files per training are carried over and renamed to match the new id.
 */
class TrainingSync(val context: Context) {
    val userId = "YOUR_USER_ID"
    val storage = FirebaseStorage.getInstance()
    val bucketRef = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref))
    val localFiles = TrainingFilesManager(context)


    /**
     * The local target path comes from TrainingFilesManager, and the remote path is the type's
     * storage folder plus the matching file name. Success resumes with the file and failure
     * resumes with null, so callers check for null rather than catching exceptions.
     */
    suspend fun downloadFile(name: String, type: TrainingFileType): File? = suspendCoroutine { cont ->
        val file = localFiles.getFile(type, name)
        val storageRef = bucketRef.child(type.firebaseFolder).child(localFiles.getFileName(type, name))
        storageRef.getFile(file)
            .addOnSuccessListener { cont.resume(file) }
            .addOnFailureListener { cont.resume(null) }
    }

    /**
     * The map only records which ids are present, so an id found in several calendar items becomes
     * one key. A failed query resumes with the empty map instead of throwing.
     */
    suspend fun fetchTrainingIds(): HashMap<String, Boolean> = suspendCoroutine { cont ->
        val trainingIds = HashMap<String, Boolean>()
        FirebaseFirestore.getInstance().collection("users").document(userId).collection("calendarItems")
            .orderBy("date", Query.Direction.DESCENDING)
            .get().addOnSuccessListener { snapshot ->
            for (document in snapshot.documents) {
                val trainingId = document.get("trainingId")
                // Missing or non-string trainingId values are skipped.
                if (trainingId != null && trainingId is String) {
                    trainingIds[trainingId] = true
                }
            }
            cont.resume(trainingIds)
            }.addOnFailureListener { cont.resume(trainingIds) }
    }

    /**
     * Returns at once and does its work on an IO coroutine, in this order: ids, trainings, dates,
     * file downloads, uploads, then a toast.
     */
    public fun syncTrainings() {
        CoroutineScope(Dispatchers.IO).launch {
            val trainingIds = fetchTrainingIds()
            val sortedIds = AppUtils.getSortedIdList(HashMap(trainingIds))
            val idGroups = sortedIds
            // Turns the callback of getTrainings into a suspend point; null entries are dropped,
            // so there may be fewer trainings than ids.
            val trainings: List<Training> = suspendCoroutine { cont ->
                DownloadTrainings.getTrainings(idGroups) {
                    cont.resume(it.filterNotNull())
                }
            }

            assignDates(trainings)

            val fullTrainings = HashMap<String, FullTraining>()
            // Only the first trainings get their files downloaded; the rest are uploaded without files
            var remainingFiles = 20
            for (training in trainings) {
                val fullTraining : FullTraining
                // The counter starts at 20 and is checked before it is decremented, so the
                // trainings at positions 0 to 20, 21 in all, get download attempts.
                if (remainingFiles >= 0) {
                    remainingFiles--
                    val locationFilteredDeferred = async { downloadFile(training.id, TrainingFileType.LocationFiltered) }
                    val stepsDeferred = async { downloadFile(training.id, TrainingFileType.Steps) }

                    val locationFilteredFile = locationFilteredDeferred.await()
                    val stridesFile = stepsDeferred.await()
                    // Either file may be null if its download failed.
                    fullTraining = FullTraining(training, locationFilteredFile, stridesFile)

                } else {
                    fullTraining = FullTraining(training, null, null)
                }
                // Keyed by the old id, so a repeated id keeps only its last entry.
                fullTrainings[training.id] = fullTraining
            }

            // Uploads run one after another, because uploadTraining suspends until its callbacks
            // finish, and they follow the HashMap's iteration order.
            for (fullTraining in fullTrainings) {
                uploadTraining(fullTraining.value)
            }

            // A toast has to be shown from the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context, "Made it pretty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Gives the trainings consecutive past dates, skipping Sundays
    private fun assignDates(trainings: List<Training>) {
        // The loop steps back one day before adding a date, so today is never used; run on a
        // Tuesday, it gives Monday, Saturday, Friday and so on.
        var currentDate = DateTime()
        val allDates = ArrayList<Timestamp>()
        while (allDates.size < trainings.size) {
            currentDate = currentDate.minusDays(1)
            val calendar = Calendar.getInstance()
            calendar.setTime(currentDate.toDate())
            val day = calendar.get(Calendar.DAY_OF_WEEK)
            if (day == Calendar.SUNDAY) continue
            allDates.add(Timestamp(currentDate.toDate()))
        }

        var i = 0
        for (training in trainings) {
            // allDates holds exactly one date per training, so the index stays in range, and the
            // first training gets the most recent date.
            training.date = allDates[i++]
        }
    }

    data class FullTraining(val training: Training, val locationFiltered: File?, val strides: File?)
    /**
     * Replaces the training's id and owner fields before uploading, and resumes with true on every
     * path that completes.
     */
    private suspend fun uploadTraining(t: FullTraining): Boolean = suspendCoroutine { cont ->
        val training = t.training
        val trainingId = Training.newId()
        training.detailedTrainingId = trainingId
        training.isManualTraining = false
        training.id = trainingId

        /**
         * Throws if no user is signed in.
         */
        training.user = FirebaseAuth.getInstance().uid!!
        training.horse = ActiveHorseHandler.getActiveHorse()?.id

        localFiles.markNotSynced(TrainingFileType.Training, trainingId)

        val trainingUploader = TrainingUploader()
        trainingUploader.uploadTraining(training) {
            val locationFiltered = t.locationFiltered
            val strides = t.strides
            // The files are uploaded only when both were downloaded; if either is missing, neither
            // is sent.
            if (locationFiltered == null || strides == null) {
                cont.resume(true)
            } else {
                localFiles.markNotSynced(TrainingFileType.LocationFiltered, trainingId)
                localFiles.markNotSynced(TrainingFileType.Steps, trainingId)
                val locationFilteredNew = localFiles.getFile(TrainingFileType.LocationFiltered, trainingId)
                val stridesNew = localFiles.getFile(TrainingFileType.Steps, trainingId)

                // Moves the downloaded files from their old-id names to the names for the new id.
                locationFiltered.renameTo(locationFilteredNew)
                strides.renameTo(stridesNew)

                // The steps upload starts inside the callback of the location upload, so the
                // coroutine resumes only after both have finished.
                trainingUploader.uploadFile(locationFilteredNew, TrainingFileType.LocationFiltered) {
                    trainingUploader.uploadFile(stridesNew, TrainingFileType.Steps) {
                        cont.resume(true)
                    }
                }
            }
        }
    }
}
