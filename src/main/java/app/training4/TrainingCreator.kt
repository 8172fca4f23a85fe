/*
 * Finishes a training session by sending it down one of three save paths chosen when the object is
 * built. Editing merges the training into its existing Firestore document. Duplicating writes a
 * copy under a new id and re-uploads the source's downloaded files. Creating attaches a device
 * snapshot, persists the training and records analytics. Each path then notifies the React Native
 * side through the communicator. Several steps run in fire-and-forget IO coroutines, so
 * saveTraining returns an id before those writes, uploads or geocoding lookups finish;
 * showDiscardDialog is separate and lets the user drop the in-progress training.
 */
package app.training4

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import androidx.appcompat.app.AlertDialog
import app.geo.Geocoding
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training2.TrainingManager
import app.training2.TrainingUploader
import com.facebook.react.bridge.Arguments
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.storage.FirebaseStorage
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrainingRepository
import app.lannetro.TrainingSync2
import kotlin.math.roundToInt
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TrainingPrivacy
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.UserPropertiesManager
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.tabs.TabActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import training.LanneTroSettings
import training.Training
import training.TrainingInfo

/**
 * saveTraining checks isEdit first, then isDuplicate; if neither is set the training is treated as
 * new, and isManual only affects that creation path.
 */
class TrainingCreator(
    val activity: Activity,
    val reactNativeCommunicator: ReactCommunicator.ReactCommunicatorModule,
    val isManual: Boolean,
    val isEdit: Boolean,
    val isDuplicate: Boolean
) {

    /**
     * Used only on the creation path, for deleteTraining and clearTrainingFiles.
     */
    val trainingStore = TrainingRepository()

    /**
     * Device and app snapshot attached as training._info, on creation only; the sixth argument is
     * the negation of manual, so a manually entered training passes false there.
     */
    private fun buildInfo(manual: Boolean): TrainingInfo {
        val powerManager = (activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Free space on the system root partition is available blocks times block size,
        // integer-divided to whole MiB: 3,000,000 blocks of 4096 bytes give 12,288,000,000 bytes,
        // which becomes 11718.
        val stat = StatFs(Environment.getRootDirectory().absolutePath)
        val bytesAvailable: Long = stat.availableBlocksLong * stat.blockSizeLong

        val storage = (bytesAvailable / (1024 * 1024)).toInt()
        val batteryLevel = AppUtils.getBatteryLevel(activity)
        val lanneTroSettings = LanneTroSetting.getSavedSetting()

        // The saved audio settings are copied only while audio feedback is on; otherwise the
        // snapshot stores null rather than the disabled settings.
        val lanneTroSettings2: LanneTroSettings? = if (lanneTroSettings.audioFeedback) {
            LanneTroSettings(
                lanneTroSettings.audioFeedback,
                lanneTroSettings.intervalCount,
                lanneTroSettings.voiceIndex,
                lanneTroSettings.updateOnIndex,
                lanneTroSettings.gaitTimeMetric,
                lanneTroSettings.timeMetric,
                lanneTroSettings.distanceMetric,
                lanneTroSettings.currentSpeedMetric,
                lanneTroSettings.averageSpeedMetric,
                lanneTroSettings.turnsMetric,
                lanneTroSettings.walkGoal,
                lanneTroSettings.trotGoal,
                lanneTroSettings.canterGoal,
                lanneTroSettings.toltGoal,
                lanneTroSettings.volume
            )
        } else null

        // The model name argument is filled only when the alternative gait detection flag is
        // enabled, and is null otherwise.
        return TrainingInfo(
            "android",
            "9.241016.14637",
            14637,
            storage,
            batteryLevel,
            !manual,
            powerManager.isPowerSaveMode,
            android.os.Build.MODEL,
            android.os.Build.VERSION.RELEASE,
            com.google.firebase.Timestamp.now(),
            if (FeatureFlag.ALTERNATIVE_GAIT_DETECTION.enabled()) "lstm_model54" else null,
            true,
            lanneTroSettings2
        )
    }

    /**
     * Starts both downloads for the given training at the same time on the IO dispatcher and
     * suspends until both have returned. The resulting map always holds exactly the Steps and
     * LocationFiltered keys, with a null value wherever the repository gave no file.
     */
    private suspend fun loadFiles(trainingId: String): Map<TrainingFileType, File?> {
        val repository = training.map.TrainingRepository()

        return suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                val locationFileDeferred =
                    async { repository.downloadFile(trainingId, TrainingFileType.LocationFiltered) }
                val stepsDeferred = async { repository.downloadFile(trainingId, TrainingFileType.Steps) }

                // Both async blocks are already running, so the order of these awaits does not
                // serialise the downloads.
                val stepsFile = stepsDeferred.await()
                val locationFile = locationFileDeferred.await()

                val filesMap = mapOf(
                    TrainingFileType.Steps to stepsFile,
                    TrainingFileType.LocationFiltered to locationFile
                )
                continuation.resume(filesMap)
            }
        }
    }

    /**
     * Turns the passed object into the copy in place. duplicatedFrom gets the old id, and id and
     * detailedTrainingId get the new one, so the caller's training describes the copy afterwards.
     * The new id is returned at once, while the document write and the file copying continue in
     * the background.
     */
    private fun duplicate(training: Training): String {
        val newId = Training.newId()
        val sourceId = training.id

        val trainingRef = Training.documentRef(newId)
        training.duplicatedFrom = training.id
        training.id = newId
        training.detailedTrainingId = newId

        val user = training.user
        // A fresh, unwritten document id in the user's posts collection gives the copy its own
        // feed post. Without a user, the source's feedPost value stays on the copy.
        if (user != null) {
            training.feedPost = UserData.documentRef(user)
                .collection("posts")
                .document()
                .id
        }

        val trainingSync = TrainingSync2()
        // The feed post write is started before the training document write is launched below.
        trainingSync.writeFeedPost(training)

        CoroutineScope(Dispatchers.IO).launch {
            // await suspends until the Firestore set finishes, so files are fetched only after
            // that. The duplication analytics fire only from the success listener.
            trainingRef.set(training).addOnSuccessListener {
                AnalyticsEvent.trainingDuplicated.log()
                SegmentAnalyticsEvent.TrainingDuplicated.trackEvent(
                    mutableMapOf(
                        "original_training_id" to training.duplicatedFrom,
                        "new_training_id" to newId
                    )
                )
            }.await()

            // Uses sourceId, captured before the id was overwritten; training.id now holds the
            // copy's id and would look up the wrong files.
            val files = loadFiles(sourceId)

            // Each downloaded file is moved to the local path for the new id and uploaded to its
            // type's storage folder under the new file name. A null file or a failed rename skips
            // the upload for that type only.
            files.forEach { (fileType, file) ->
                val newFile = TrainingFilesManager(activity).getFile(fileType, newId)
                val success = file?.renameTo(newFile) ?: false

                if (success) {
                    val storage = FirebaseStorage
                        .getInstance()
                        .getReferenceFromUrl(App.instance.getString(R.string.bucket_ref))

                    storage.child(fileType.firebaseFolder).child(newFile.name).putFile(
                        Uri.fromFile(newFile),
                        TrainingUploader().buildMetadata()
                    )
                }
            }
        }

        return newId
    }

    /**
     * Builds the properties synchronously but sends the event from an IO coroutine, so it can
     * first add location fields, reverse-geocoding them if needed.
     */
    private fun trackTrainingAnalytics(training: Training) {
        // Keys unknown to TrainingType become null entries rather than being dropped; a training
        // with no types sends an empty list.
        val trainingTypeEventNames = training.trainingTypes?.keys?.map {
            TrainingType.getWithKey(it)?.eventName
        } ?: arrayListOf()

        val calendar = Calendar.getInstance()
        calendar.time = training.date.toDate()

        // Tolt time is sent only for an Icelandic active horse, and null otherwise. Both
        // performance ratings are shifted up by one, so a stored 0 is reported as 1, and null
        // stays null.
        val properties = mutableMapOf(
            "start_time_hour" to calendar.get(Calendar.HOUR_OF_DAY),
            "horse_id" to training.horse,
            "training_type" to trainingTypeEventNames,
            "safety_tracking" to AppUtils.isSettingEnabled(),
            "audio_stats" to LanneTroSetting.getSavedSetting().audioFeedback,
            "duration" to training.total.time.roundToInt(),
            "gps_accuracy" to training.locationAccuracyAverage,
            "gait_durations" to mapOf(
                "stand" to training.stand.time.roundToInt(),
                "walk" to training.walk.time.roundToInt(),
                "trot" to training.trot.time.roundToInt(),
                "canter" to training.canter.time.roundToInt(),
                "tolt" to if (AppUtils.isIcelandicActiveHorse()) training.tolt.time.roundToInt() else null
            ),
            "distance" to training.total.distance.roundToInt(),
            "training_id" to training.id,
            "private_training" to (training.privacy == TrainingPrivacy.IsPrivate.id),
            "has_note" to training.writtenText.isNullOrEmpty().not(),
            "ground" to training.ground,
            "trail_distance" to training.total.trailDistance.roundToInt(),
            "photo_count" to training.images.keys.size,
            "video_count" to training.videos.keys.size,
            "safety_alarm_enabled" to (AppUtils.isSettingEnabled() && AppPrefs.noMovementNotificationEnabled),
            "trail_id" to training.trailId,
            "rider_performance" to training.riderPerformance?.plus(1),
            "horse_performance" to training.horsePerformance?.plus(1)
        )

        CoroutineScope(Dispatchers.IO).launch {
            // A training that already has a city sends its stored location as is. Otherwise the
            // first reverse-geocoding result's locality, subAdminArea and adminArea are written
            // back onto the training as well as into the event. Without both coordinates, the
            // event is sent with no location keys at all.
            if (training.city != null) {
                properties["city"] = training.city
                properties["county"] = training.county
                properties["state"] = training.state
                SegmentAnalyticsEvent.TrackedTrainingCreated.trackEvent(properties)
            } else {
                val latitude = training.latitude
                val longitude = training.longitude

                if (latitude != null && longitude != null) {
                    val result = Geocoding.reverseGeocode(latitude, longitude)
                    val address = result?.firstOrNull()

                    training.city = address?.locality
                    training.county = address?.subAdminArea
                    training.state = address?.adminArea

                    properties["city"] = training.city
                    properties["county"] = training.county
                    properties["state"] = training.state

                    SegmentAnalyticsEvent.TrackedTrainingCreated.trackEvent(properties)
                } else {
                    SegmentAnalyticsEvent.TrackedTrainingCreated.trackEvent(properties)
                }
            }
        }

        // Any training dated before this fixed cutoff is reported as a non-fatal error with date
        // debug info; the analytics event is still sent.
        val incorrectDate = SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("01/01/2000")

        if (training.date.toDate().before(incorrectDate)) {
            CrashReporter.recordNonFatal(
                Throwable("Training with extremely incorrect date on tracked training created"),
                AppUtils.buildDateDebugInfo(training)
            )
        }
    }

    /**
     * The React context is read from the instance manager at call time and may be null; it is
     * passed as is to both communicator calls.
     */
    private fun sendReactEvent(event: String, training: Training) {
        val args = Arguments.createMap()
        args.putString("training", training.toSerializedString())
        args.putString("trainingId", training.id)

        reactNativeCommunicator.sendEvent(
            App.instance.reactNativeHost.reactInstanceManager
                ?.currentReactContext, event, args
        )

        reactNativeCommunicator.useCalendarFetcherService(
            App.instance.reactNativeHost.reactInstanceManager
                ?.currentReactContext, training.horse
        )
    }

    /**
     * Continue only dismisses the dialog and leaves the training alone. Discard drops the training
     * through TrainingManager, opens TabActivity, and only then runs callBack.
     */
    fun showDiscardDialog(
        title: String,
        text: String,
        callBack: () -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(text)
            .setPositiveButton(activity.getString(R.string.general_continue)) { dialog, _ ->
                dialog.dismiss()
            }.setNegativeButton(
                activity.getString(R.string.during_training_dialog_neg_discard_training)
            ) { _, _ ->
                TrainingManager.discardTraining()
                activity.startActivity(TabActivity.newIntent(activity))
                callBack()
            }

        builder.create().show()
    }

    /**
     * Returns the id of the saved document: for an edit it is unchanged, for a duplicate it is the
     * new copy's id, and for a creation it is the passed training's id. On the duplicate path the
     * React event already carries the training mutated into the copy.
     */
    fun saveTraining(training: Training): String {
        return if (this.isEdit) {
            saveToFirestore(training)
            sendReactEvent("onTrainingUpdated", training)
            SegmentAnalyticsEvent.TrainingEdited.trackEvent(mutableMapOf(Pair("training_id", training.id)))
            training.id
        } else if (this.isDuplicate) {
            val newId = duplicate(training)
            sendReactEvent("onTrainingUpdated", training)
            newId
        } else {
            // _info is set first so that the persisted training and the React event both carry the
            // device snapshot.
            training._info = buildInfo(isManual)
            trainingStore.deleteTraining(training)
            persistTraining(training)
            sendReactEvent("onCreateTraining", training)
            trackTrainingAnalytics(training)
            logTrainingCreated(training)
            training.id
        }
    }

    /**
     * The training number counts this training as well: 4 stored trainings give 5, and no user or
     * no list gives 1. Duration is the number of seconds from the training's start until now,
     * truncated, so 90.6 s is logged as 90.
     */
    private fun logTrainingCreated(training: Training) {
        val startTime = training.date.toDate().getTime()
        val user = App.instance.user
        var trainingNumber = 0
        if (user != null) {
            trainingNumber = user.trainings?.size ?: 0
        }
        trainingNumber++

        val duration = (Calendar.getInstance().getTimeInMillis() - startTime) / 1000.0

        val bundle = Bundle()
        bundle.putInt("duration", duration.toInt())
        bundle.putInt("trainingNumber", trainingNumber)
        AnalyticsEvent.trainingCreated.log(bundle)
        val trainingCountProperty =
            UserPropertiesManager.getInstance().formatTrainingCount(trainingNumber)
        UserPropertiesManager.UserProperty.TrainingCount.log(trainingCountProperty)
    }

    /**
     * Both writes target one document in an atomic batch. update replaces the images and videos
     * maps as a whole, so entries removed from them are deleted, which a merge set alone would
     * leave in place; the merge set then writes the remaining fields. The caller does not wait for
     * the commit, and failures are only reported to CrashReporter.
     */
    private fun saveToFirestore(training: Training) {
        val firestore = FirebaseFirestore.getInstance()
        val batch: WriteBatch = firestore.batch()

        val ref: DocumentReference = Training.documentRef(training.id)
        val writeData = mapOf(
            "images" to training.images,
            "videos" to training.videos
        )

        // update requires the document to exist; if it does not, the whole batch fails, including
        // the merge set.
        batch.update(ref, writeData)
        batch.set(ref, training, SetOptions.merge())

        batch.commit().addOnFailureListener({ exc ->
            CrashReporter.recordNonFatal(
                Throwable("Failed to update training", exc),
                mutableMapOf(
                    "trainingId" to training.id,
                    "userId" to AppUtils.getCurrentUserId()
                )
            )
        })
    }

    /**
     * Clears the training's local files, triggers an upload of pending trainings once online, and
     * writes the feed post, each through a separate TrainingSync2 instance.
     */
    private fun persistTraining(training: Training) {
        trainingStore.clearTrainingFiles(training)

        val trainingSync = TrainingSync2()
        trainingSync.uploadTrainingsWhenOnline()

        val trainingSync2 = TrainingSync2()
        trainingSync2.writeFeedPost(training)
    }
}
