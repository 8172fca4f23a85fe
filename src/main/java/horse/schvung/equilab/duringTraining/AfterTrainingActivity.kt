/*
 * Runs the screen after a ride is recorded, and also when an existing training is edited or
 * duplicated. It gathers types, horse, ground, scores, privacy, note, media, manual gait shares
 * and a trim range into holderTraining. For a new training, saveTrainingIfReady copies these
 * choices onto dataTraining, trims it, attaches media and stores it for upload once both
 * trainingSaved (the save click) and notActiveTraining (recording ended) are true, so either may
 * come first. In edit mode the save click trims holderTraining and batch-writes it to Firestore,
 * or writes it as a new document when duplicating. Background coroutines reach the private state
 * through the companion functions.
 */
package horse.schvung.equilab.duringTraining

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.service.notification.StatusBarNotification
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.appyvet.materialrangebar.RangeBar
import com.bumptech.glide.Glide
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import app.ui.binding.AfterTrainingBinding
import app.ui.binding.EditTrainingBinding
import app.training4.TrainingDialogHelper
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import horse.schvung.equilab.BackgroundRestrictionHelper
import horse.schvung.equilab.InterruptionAnalytics
import horse.schvung.equilab.PhoneModel
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.TrainingManipulationOperation
import horse.schvung.equilab.models.enums.TrainingPrivacy
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.UserPropertiesManager
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.network.trainings.VideoAndImageHandler
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.ChallengePopupActivity
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import horse.schvung.equilab.reactActivities.SelectTraining
import horse.schvung.equilab.reactActivities.TrainingHistoryNewActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import app.media.MediaPickerSheet
import app.media.PictureFileCleaner
import org.joda.time.format.DateTimeFormat
import app.notify.ReminderScheduler
import training.map.TrainingRepository
import time.Clock
import app.training2.TrainingManager
import app.training2.TrainingManager.TrainingPhase
import app.training2.TrainingMediaManager
import app.training2.TrainingUploader
import training.LanneTroSettings
import training.Training
import training.TrainingInfo
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.MiscUtils
import app.lannetro.rounded
import app.lannetro.PremiumNavigator
import app.lannetro.TrainingRepository as TrainingRepositoryLocal
import app.lannetro.TrainingSync2
import app.lannetro.TrainingTrimmer
import elrelio.ValidationIssue

class AfterTrainingActivity : AppCompatActivity() {

    /**
     * Read from the "trainingId" extra in onCreate, and replaceable through setTrainingId or
     * restoreState. It names the Firestore document for updates, the picture keys deleted after a
     * trim, and the summary screen's training.
     */
    private var trainingId: String? = null
    /**
     * Supplied from outside through setDataTraining or restored from saved state. When non-null it
     * is the object that is actually saved for a new training: mergeTrainings copies the user's
     * choices from holderTraining onto it.
     */
    private var dataTraining: Training? = null
    /**
     * Only read in restoreState. Together with trainingSaved it makes a recreated activity jump
     * straight to the summary.
     */
    private var summaryPending = false
    /**
     * Set by the save click on a new training. saveTrainingIfReady does nothing until this and
     * notActiveTraining are both true.
     */
    private var trainingSaved = false
    /**
     * Keys of the selected training types. Null counts as no selection, so hasRidingTypes returns
     * false and the gait sliders stay hidden unless the training is manual.
     */
    private var trainingTypeIds: ArrayList<String>? = null
    /**
     * Planned calendar event being recorded. When set it takes priority over trainingTypeIds in
     * openTrainingSelect, and its planned alarm is cancelled on save.
     */
    private var calendarId: String? = null
    /**
     * Becomes true in onCreate when TrainingManager is no longer in the active phase, or later
     * through setNotActiveTraining. It gates the deferred save.
     */
    private var notActiveTraining = false
    /**
     * True when the intent carried "newTraining" = false. It selects the edit path in
     * handleSavingTraining and skips the discard confirmation.
     */
    private var isEditMode = false
    private var isDuplicate = false // whether the screen was opened for a duplicated training
    /**
     * Seconds cut from the start of the training, kept in sync with the range bar's left pin.
     */
    private var trimStart = 0
    /**
     * Seconds cut from the end, measured back from the original total time rather than as an
     * absolute position. Zero means no end trim.
     */
    private var trimEnd = 0
    /**
     * Created in onCreate, so callbacks that may run earlier use safe calls on it.
     */
    private var mediaHandler: TrainingMediaManager? = null

    /**
     * Lenient decoder/encoder used for React events and saved instance state; unknown JSON keys
     * are skipped instead of failing.
     */
    private val serializer = Json { ignoreUnknownKeys = true }

    /**
     * Fixed order walk, trot, canter, tölt. Index positions are relied on by the label code and
     * applyManualGaits, so both lists must keep this order.
     */
    private lateinit var strideSeekbars: ArrayList<SeekBar>
    private lateinit var strideTextViews: ArrayList<TextView>
    private var trimValid = false
    /**
     * Re-entrancy guard: the listener lowers other seekbars, which fires their listeners too, and
     * only the outermost call runs the rebalancing loop.
     */
    private var adjustingSeekbars = false

    /**
     * Bridge used to send training events to the React side and trigger its calendar fetcher. It
     * is built in onCreate.
     */
    private var reactModule: ReactCommunicator.ReactCommunicatorModule? = null
    private lateinit var binding: AfterTrainingBinding
    private lateinit var contentBinding: EditTrainingBinding

    /**
     * Receives the picked file's local path and source URI. The file name is derived from
     * holderTraining's id at pick time, and the lambda reads the property when it runs, so it uses
     * the instance that loadTrainingFromIntent may have swapped in.
     */
    private val mediaPicker = MediaPickerSheet(this, true) { path, sourceUri ->
        val newImageTitle = VideoAndImageHandler.generateFileName(holderTraining.id, path)
        val contentType: String? = contentResolver.getType(sourceUri)

        // A MIME type ending in "mp4" (for example "video/mp4") is added as a video. Every other
        // type, and a null type when the resolver does not know the URI, is added as an image.
        if (contentType?.endsWith("mp4") == true) {
            mediaHandler?.addVideoItem(
                Glide.with(this@AfterTrainingActivity),
                sourceUri,
                newImageTitle,
                holderTraining,
            )
        } else {
            mediaHandler?.addImageItem(
                Glide.with(this@AfterTrainingActivity),
                sourceUri,
                newImageTitle,
                holderTraining,
            )
        }
    }

    /**
     * The user's edits for this screen. In edit mode loadTrainingFromIntent replaces the whole
     * object, so listeners must read this property at call time rather than capture an instance.
     */
    private var holderTraining: Training = Training()

    /**
     * Merges the transitions from before trimming into the new ones; transitions that are
     * missing from the new map are added with a count of 0.
     */
    private fun mergeTransitions(
        previousTransitions: HashMap<String, HashMap<String, Int>>,
        newTransitions: HashMap<String, HashMap<String, Int>>,
    ): HashMap<String, HashMap<String, Int>> {

        // Ensures that the original newTransitions map doesn't get overwritten by making a deep copy.
        // This prevents potential nested HashMaps being modified after this function is called.
        val mergedTransitions = HashMap(newTransitions)
        // Assigning to keys that already exist does not change the HashMap's structure, so
        // replacing the inner maps while iterating over them does not throw.
        for ((key, innerHashMap) in mergedTransitions) {
            // Replaces each inner map with a copy of it
            mergedTransitions[key] = HashMap(innerHashMap)
        }

        // Adds every previous transition that is missing from the new map with a count of 0
        for ((key, innerHashMap) in previousTransitions) {
            // Presence is checked against newTransitions, which has the same keys as the copy, so
            // entries added during this loop never affect later checks.
            for ((innerKey, value) in innerHashMap) {
                // Example: previous {walk: {trot: 3}} and new {walk: {canter: 1}} give {walk:
                // {canter: 1, trot: 0}}. A pair present in both keeps its new count, and a whole
                // missing outer key is created as a new map.
                if (newTransitions[key]?.get(innerKey) == null) {
                    mergedTransitions.getOrPut(key) { HashMap() }[innerKey] = 0
                }
            }
        }
        // newTransitions itself is left untouched, and the result shares no inner map with it.
        return mergedTransitions
    }

    /**
     * Captured when the activity object is constructed. The duration sent with the saved and
     * created events is the whole seconds elapsed since then.
     */
    private var startCalendar = Calendar.getInstance()

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity reaches the started state.
     */
    private val trainingSelectLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> onTrainingSelected(result) }

    /**
     * Results without data, such as a cancelled picker, are ignored.
     */
    private fun onTrainingSelected(result: ActivityResult) {
        val data = result.data ?: return
        // Only results carrying training types update the selection. The helper callbacks replace
        // holderTraining's types and ids and refresh the slider visibility, because gait sliders
        // depend on the chosen types.
        if (data.hasExtra("trainingTypeIds")) {
            TrainingDialogHelper(this)
                .onTrainingDataResult(
                    data,
                    holderTrainingUpdate = { types: MutableMap<String, Boolean> ->
                        holderTraining.trainingTypes = HashMap(types)
                        trainingTypeIds = ArrayList(types.keys)
                        updateSliderVisibility()
                    },
                    calendarIdUpdate = { selectedCalendarId: String? ->
                        calendarId = selectedCalendarId
                        holderTraining.calendarItem = selectedCalendarId
                    },
                    trainingTypeIds = { },
                )
        }
        // The returned note fills the field only while it is empty, so text the user already typed
        // is never replaced.
        if (contentBinding.noteInput.text.toString() == "" && data.hasExtra("NoteWriten")) {
            contentBinding.noteInput.setText(data.getStringExtra("NoteWriten"))
        }
    }

    /**
     * Restores the state that was stored in onSaveInstanceState
     */
    private fun restoreState(savedInstanceState: Bundle) {
        // Keys must match those written in onSaveInstanceState; missing keys fall back to false.
        summaryPending = savedInstanceState.getBoolean("15131241", false)
        trainingSaved = savedInstanceState.getBoolean("1512151", false) // Saved training
        notActiveTraining = savedInstanceState.getBoolean("1512556", false)
        trainingId = savedInstanceState.getString("17131241", "null")
        // An empty or absent string means no training was saved, and dataTraining is left as it
        // is.
        val trainingJson = savedInstanceState.getString("17141316", "")

        if (trainingJson != null && trainingJson != "") {
            try {
                dataTraining =
                    Json.decodeFromString<Training>(
                        trainingJson,
                    )
            } catch (e: IOException) {
                e.printStackTrace()
                CrashReporter.recordNonFatal(
                    Throwable(
                        "Serializer exception for data training",
                    ),
                )
            }
        }
        // A training that was already saved while the summary was pending opens the summary and
        // finishes instead of showing this screen again.
        if (trainingSaved && summaryPending) {
            openSummaryAndFinish(false)
        }
    }

    private fun handleSavingTraining() {
        // The loading overlay covers the screen while saving. Each path that stays on this screen
        // hides it again.
        binding.overlayAfterTrainingLoading.visibility = View.VISIBLE

        // Example: 90,500 ms since startCalendar gives 90.5, which becomes 90 seconds.
        val eventData = Bundle()
        eventData.putInt(
            "duration",
            ((Calendar.getInstance().timeInMillis - startCalendar.timeInMillis) / 1000.0).toInt(),
        )

        // Privacy is read from the switch at save time, so later toggles are not lost.
        holderTraining.privacy =
            TrainingPrivacy.setPrivate(contentBinding.switchPrivate.isChecked).id
        if (holderTraining.privacy == null) {
            CrashReporter.recordNonFatal(
                Throwable("HolderTraining privacy being null in AfterTrainingActivity#handleSavingTraining"),
            )
        }
        holderTraining.writtenText = contentBinding.noteInput.text.toString()

        if (isEditMode) {
            // Saving is updating the training instead of creating a new one
            applyManualGaits(holderTraining)
            // Trimming only happens when the range bar differs from the stored trim seconds.
            if (isTrimChanged(holderTraining)) {
                // Because trimEnd counts back from the end, a value at or above the original total
                // would leave nothing. It is reported and reset to 0, meaning no end trim.
                if (trimEnd >= holderTraining.originalTotalTime().toInt()) {
                    val dataMap = mapOf("OriginalTotalTime" to holderTraining.originalTotalTime(),
                        "TrimEnd" to trimEnd,
                        "TrimStart" to trimStart)
                    CrashReporter.recordNonFatal(
                        Throwable("TrimEnd was bigger then originalTotalTime just before trimming training"),
                        dataMap)
                    trimEnd = 0
                }

                // Keep the transitions from before trimming
                val prevTrainingTransitions = holderTraining.transitionData
                val validation = validateTrim(holderTraining, trimStart, trimEnd)
                // validateTrim has already shown the dialog for a range that is too small. Saving
                // stops here with the overlay hidden and the screen still open.
                if (!validation) {
                    binding.overlayAfterTrainingLoading.visibility = View.GONE
                    return
                }

                // Merge the previous transitions into the trimmed ones
                holderTraining.transitionData = mergeTransitions(
                    prevTrainingTransitions,
                    holderTraining.transitionData,
                )

                // Delete the stored pictures of this training
                val s1key = trainingId + "Normal"
                // Picture files keyed by the training id plus these suffixes are deleted whenever
                // the trim changes.
                val s2key = trainingId + "Satellite"
                PictureFileCleaner(this)
                    .deletePictures(listOf(s1key, s2key))
            }

            if (isDuplicate) {
                // A duplicate becomes a new document with a fresh id. The summary opens for that
                // id, and CLEAR_TOP removes the screens above any existing instance of the
                // summary.
                val newTrainingId = duplicateTraining()
                val intent =
                    TrainingSummaryActivity.newTrainingIntent(
                        this,
                        newTrainingId,
                        ownerId(),
                        holderTraining.isManualTraining(),
                        true,
                    )
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                startActivity(intent)
            } else {
                // The existing document is updated. React then gets the calendar refresh and an
                // "onTrainingUpdated" event, and the caller receives result code 20404.
                updateTraining()
                reactModule?.useCalendarFetcherService(
                    App.getInstance()
                        .reactNativeHost.reactInstanceManager
                        ?.currentReactContext,
                    holderTraining.horse,
                )
                sendReactEvent("onTrainingUpdated", holderTraining)

                trackTrainingEdited()
                setResult(20404)
            }
            // Both edit paths close this screen right away, without waiting for the Firestore
            // write or the duplicate's upload.
            finish()
        } else {
            // New training
            val sr = ReminderScheduler()
            // The pending save reminder is cancelled as soon as the user saves.
            sr.cancelSaveTrainingReminder()
            AnalyticsEvent.trainingSaved.log(eventData)

            // Set before the call so that, while recording is still active, a later saveWhenReady
            // call can finish the save once notActiveTraining turns true.
            trainingSaved = true
            // The call also returns true when it saved nothing because recording is still active.
            // Only a failed trim validation skips the event and the phase change.
            if (saveTrainingIfReady()) {
                sendReactEvent("onCreateTraining", holderTraining)

                // progress to next training phase
                TrainingManager.phase = TrainingPhase.SavedTraining
                TrainingManager.setTrainingId(null)
            }
            // The screen stays open after this path, with only the overlay removed.
            binding.overlayAfterTrainingLoading.visibility = View.GONE
        }
    }

    /**
     * Compares the training's stored trim seconds with the range bar's current values. An
     * untouched range bar yields false.
     */
    private fun isTrimChanged(holderTraining: Training): Boolean =
        holderTraining.trimmedSecondsStart != trimStart ||
            holderTraining.trimmedSecondsEnd != trimEnd

    /**
     * Initializes the lists of stride seekbars and text views, then calls a function to define
     * seekbar listeners. Finally, when editing a training with gait data, initializes the
     * percentage of each seekbar from the training's gait times.
     */
    private fun initStrideSeekbars() {
        strideSeekbars =
            arrayListOf(
                contentBinding.seekbarWalk,
                contentBinding.seekbarTrot,
                contentBinding.seekbarCanter,
                contentBinding.seekbarTolt,
            )
        strideTextViews =
            arrayListOf(
                contentBinding.txtViewWalk,
                contentBinding.txtViewTrot,
                contentBinding.txtViewCanter,
                contentBinding.txtViewTolt,
            )

        // This resets every seekbar to 0 before the edit values below are set.
        setupSeekbarListeners()

        // Only a plain edit restores the stored shares. A new or duplicated training starts at 0
        // on every bar.
        if (getManipulationOperation() == TrainingManipulationOperation.Edit &&
            hasGaitData()
        ) {
            val totalTime = holderTraining.total.time

            val walkTime = holderTraining.walk.time
            val trotTime = holderTraining.trot.time
            val canterTime = holderTraining.canter.time
            val toltTime = holderTraining.tolt.time

            // Example: walk 600 s of 1,800 s total gives 33.33, which rints to 33. Setting each
            // progress also fires the listener, which trims the other bars if the rounded shares
            // exceed 100.
            strideSeekbars[0].progress = Math.rint(100 * walkTime / totalTime).toInt()
            strideSeekbars[1].progress = Math.rint(100 * trotTime / totalTime).toInt()
            strideSeekbars[2].progress = Math.rint(100 * canterTime / totalTime).toInt()
            strideSeekbars[3].progress = Math.rint(100 * toltTime / totalTime).toInt()

            for (index: Int in 0 until strideTextViews.size) {
                val fallbackString =
                    when (index) {
                        0 -> getString(R.string.horse_gait_walk)
                        1 -> getString(R.string.horse_gait_trot)
                        2 -> getString(R.string.horse_gait_canter)
                        3 -> getString(R.string.horse_gait_tolt)
                        else -> ""
                    }
                // Example: 33 % of 1,800 s is 594 s, which rounds to 594 and converts to 9
                // minutes, because toMinutes truncates.
                val time =
                    resources.getString(
                        R.string.unit_minutes_short_num,
                        TimeUnit.SECONDS.toMinutes(
                            (strideSeekbars[index].progress * totalTime / 100).roundToLong(),
                        ),
                    ).lowercase()
                strideTextViews[index].text = "$fallbackString $time"
            }
        }
    }

    /**
     * Returns whether the selected training types include driving, lungeing, long reining
     * or groundwork, which show gait/stride percentages
     */
    private fun hasRidingTypes(): Boolean {
        // A null selection returns false. Any one listed type among the selected ids is enough for
        // true.
        val types = trainingTypeIds ?: return false
        if (types.isNotEmpty()) {
            for (index: Int in types.indices) {
                val type = types[index]
                if (type == TrainingType.Driving.id ||
                    type == TrainingType.Lungeing.id ||
                    type == TrainingType.LongReining.id ||
                    type == TrainingType.Groundwork.id
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun trackTrainingEdited() {
        // Only the training id is sent with the edit event.
        val params =
            mutableMapOf<String, Any?>(
                "training_id" to trainingId,
            )
        SegmentAnalyticsEvent.TrainingEdited.trackEvent(params)
    }

    private fun logTrainingIssues(training: Training) {
        // Keys of the training's error map are validation issue ids. Ids that ValidationIssue does
        // not recognise are skipped.
        val trainingErrors = training._error
        var hasMajorTrainingIssueBeenLogged = false
        var hasMinorTrainingIssueBeenLogged = false
        var hasMajorLocationIssueBeenLogged = false
        var hasMinorLocationIssueBeenLogged = false

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        for (errorKey: String in trainingErrors.keys) {
            val validationIssue: ValidationIssue = ValidationIssue.findById(errorKey) ?: continue

            val errorParam = Bundle()
            errorParam.putString("trainingId", training.id)

            // Only log one of each major/minor issue type in firebase analytics
            if (validationIssue.isMajorTrainingIssue &&
                !hasMajorTrainingIssueBeenLogged
            ) {
                hasMajorTrainingIssueBeenLogged = true
                firebaseAnalytics.logEvent("training_has_major_training_issue", errorParam)
            } else if (validationIssue.isMinorTrainingIssue &&
                !hasMinorTrainingIssueBeenLogged
            ) {
                hasMinorTrainingIssueBeenLogged = true
                firebaseAnalytics.logEvent("training_has_minor_training_issue", errorParam)
            } else if (validationIssue.isMajorLocationIssue &&
                !hasMajorLocationIssueBeenLogged
            ) {
                hasMajorLocationIssueBeenLogged = true
                firebaseAnalytics.logEvent("training_has_major_location_issue", errorParam)
            } else if (validationIssue.isMinorLocationIssue &&
                !hasMinorLocationIssueBeenLogged
            ) {
                hasMinorLocationIssueBeenLogged = true
                firebaseAnalytics.logEvent("training_has_minor_location_issue", errorParam)
            }

            val gpsQuality: Int? = training.gpsQuality

            // Check if the quality has been set (not null), the item being logged is GPS quality, then add info to event
            if (validationIssue == ValidationIssue.GPS_QUALITY && gpsQuality != null) {
                // The number is added after the category event was logged, so only the issue's own
                // event below carries the GPS quality.
                errorParam.putInt("number", gpsQuality)
            }

            // Every recognised issue is also logged under its own name, whether or not a category
            // event was sent for it.
            firebaseAnalytics.logEvent(validationIssue.fullLogName(), errorParam)
        }
    }

    private fun mergeTrainings(
        holderTraining: Training,
        dataTraining: Training,
    ): Training {
        // Copies the user-editable fields onto dataTraining and returns that same object.
        // dataTraining is mutated on every call, including the calls from the seekbar listener.
        dataTraining.horsePerformance = holderTraining.horsePerformance
        dataTraining.riderPerformance = holderTraining.riderPerformance
        dataTraining.ground = holderTraining.ground
        dataTraining.trainingTypes = holderTraining.trainingTypes
        dataTraining.privacy = holderTraining.privacy
        if (holderTraining.privacy == null) {
            CrashReporter.recordNonFatal(
                Throwable("HolderTraining privacy being null in AfterTrainingActivity#mergeTrainings"),
            )
        }
        dataTraining.writtenText = holderTraining.writtenText
        dataTraining.calendarRecurringId = holderTraining.calendarRecurringId
        dataTraining.calendarItem = holderTraining.calendarItem
        dataTraining.trailId = holderTraining.trailId
        dataTraining.horse = holderTraining.horse
        return dataTraining
    }

    /**
     * Takes the current percentages from all four seekbars and applies them as manual gait
     * times (based on total time) for the training. Without gait data, re-applies the
     * training's current trim instead when the trim is unchanged.
     *
     * @param training Training which gets manual stride/gait percentages
     */
    private fun applyManualGaits(training: Training) {
        // Using manual gaits
        if (hasGaitData()) {
            // Seekbar shares are percentages of total.time, so the resulting values are in
            // total.time's unit despite the "Minutes" names.
            val totalTime = training.total.time

            var diff = 0.0
            // Without tölt, its share is split evenly over the other three gaits
            val toltMinutes =
                if (AppUtils.isIcelandicActiveHorse()) {
                    (strideSeekbars[3].progress * totalTime / 100.0)
                } else {
                    // Example: with tölt hidden and its bar at 9, diff is 3. Walk at 40 becomes 43
                    // %, so 3,600 s of total gives 1,548 for walk, and tölt gets 0.
                    diff = strideSeekbars[3].progress / 3.0
                    0.0
                }

            val walkMinutes = (strideSeekbars[0].progress + diff) * totalTime / 100.0
            val trotMinutes = (strideSeekbars[1].progress + diff) * totalTime / 100.0
            val canterMinutes = (strideSeekbars[2].progress + diff) * totalTime / 100.0
            // The arguments are passed as walk, canter, trot, tölt, which is not the seekbar
            // order; keep this order when changing either side.
            training.setManualGaits(walkMinutes, canterMinutes, trotMinutes, toltMinutes)
        } else if (!isTrimChanged(training)) {
            // Without gait data an unchanged trim is applied again with the training's own trim
            // seconds.
            val gradientSpeedProcessor =
                TrainingTrimmer()
            gradientSpeedProcessor.trim(
                training,
                training.trimmedSecondsStart,
                training.trimmedSecondsEnd,
            )
        }
    }

    private fun showMediaPicker() {
        // A picker requested after the activity started finishing is only logged, not shown.
        if (isFinishing || isDestroyed) {
            CrashReporter.log("Activity is finishing or destoryed")
            return
        }
        mediaPicker.show()
    }

    private fun showMotionDropDialog() {
        // May be called from a background coroutine through onMotionDropDialog, so only the dialog
        // is posted to the UI thread. Analytics run on the calling thread.
        runOnUiThread { showPoorMotionDialog() }

        val properties = BackgroundRestrictionHelper.getBatteryStatus()
        val motionDropData =
            mutableMapOf<String, Any?>(
                "type" to "Motion Drop",
                "trainingId" to trainingId,
            )
        // Battery status entries are added to the event map; keys shared with it overwrite "type"
        // and "trainingId".
        motionDropData += properties
        SegmentAnalyticsEvent.TrackingIssueDialogShown.trackEvent(motionDropData)
    }

    private fun showPoorMotionDialog() {
        // Learn more dismisses the dialog and opens a help page with ACTION_VIEW; Skip only
        // dismisses it.
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.after_training_dialog_title_poor_motion_data)
            .setMessage(R.string.after_training_dialog_message_poor_motion_data)
            .setPositiveButton(getString(R.string.general_learn_more)) { dialog, _ ->
                dialog.dismiss()
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://helpdesk.example/en/support/solutions/folders/154000087618"),
                    ),
                )
            }
            .setNegativeButton(getString(R.string.general_skip)) { dialog, _ -> dialog.dismiss() }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun trackTrainingCreated(createdTraining: Training) {
        val trainingTypes = createdTraining.trainingTypes
        // Type keys that TrainingType does not know add a null label, so the list length always
        // equals the number of selected types.
        val labelList: MutableList<String?> = mutableListOf()
        if (trainingTypes != null) {
            for (key in trainingTypes.keys) {
                labelList.add(
                    TrainingType.getWithKey(key)?.eventName,
                )
            }
        }

        // Despite its name, this calendar holds the training's start date; start_time_hour is the
        // hour at which the training began.
        val timeNow =
            Calendar.getInstance().apply {
                time = createdTraining.date.toDate()
            }
        val params =
            mutableMapOf(
                "start_time_hour" to timeNow.get(Calendar.HOUR_OF_DAY),
                "horse_id" to createdTraining.horse,
                "training_type" to labelList,
                "safety_tracking" to AppUtils.isSettingEnabled(),
                "audio_stats" to LanneTroSetting.getSavedSetting().audioFeedback,
                "duration" to createdTraining.total.time.rounded,
                "gps_accuracy" to createdTraining.locationAccuracyAverage,
                "gait_durations" to
                    mapOf(
                        "stand" to createdTraining.stand.time.rounded,
                        "walk" to createdTraining.walk.time.rounded,
                        "trot" to createdTraining.trot.time.rounded,
                        "canter" to createdTraining.canter.time.rounded,
                        "tolt" to if (AppUtils.isIcelandicActiveHorse()) createdTraining.tolt.time.rounded else null,
                    ),
                "distance" to createdTraining.total.distance.rounded,
                "training_id" to createdTraining.id,
                "private_training" to (createdTraining.privacy == TrainingPrivacy.IsPrivate.id),
                "has_note" to !createdTraining.writtenText.isNullOrEmpty(),
                "ground" to createdTraining.ground,
                "trail_distance" to createdTraining.total.trailDistance.rounded,
                "photo_count" to createdTraining.images.keys.size,
                "video_count" to createdTraining.videos.keys.size,
                "safety_alarm_enabled" to (AppUtils.isSettingEnabled() && AppPrefs.noMovementNotificationEnabled),
                "trail_id" to createdTraining.trailId,
            )

        // Scores are stored as 0-based button indexes and sent 1-based: 0 becomes 1 and 4 becomes
        // 5. A missing score stays null.
        val riderPerformance = createdTraining.riderPerformance?.let { it + 1 }
        val horsePerformance = createdTraining.horsePerformance?.let { it + 1 }

        params += "rider_performance" to riderPerformance
        params += "horse_performance" to horsePerformance

        // Trainings dated before 1 January 2000 are reported as non-fatal with date debug info,
        // but they are still tracked.
        val specialCaseDate = SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("01/01/2000")
        if (createdTraining.date.toDate().before(specialCaseDate)) {
            CrashReporter.recordNonFatal(
                Throwable("Training with extremely incorrect date on tracked training created"),
                AppUtils.buildDateDebugInfo(createdTraining),
            )
        }

        // The event is sent from a coroutine not tied to this activity, so it still runs after the
        // screen finishes.
        CoroutineScope(Dispatchers.Default).launch {
            TrackTrainingCoroutine(createdTraining, params)()
        }
    }

    private fun openTrainingSelect() {
        val intent = Intent(this, SelectTraining::class.java)
        // A calendar id is sent instead of the types; the types are sent only when no calendar
        // event is linked.
        if (calendarId != null) {
            intent.putExtra("CalendarId", calendarId)
        } else {
            trainingTypeIds?.let {
                intent.putStringArrayListExtra(
                    "TrainingTypes",
                    trainingTypeIds,
                )
            }
        }

        if (isEditMode) {
            // When editing, planned trainings are hidden in the picker.
            intent.putExtra("hide_planned_trainings", true)
        }
        trainingSelectLauncher.launch(intent)
    }

    private fun sendReactEvent(
        event: String,
        data: Training?,
    ) {
        // A null training sends no event.
        if (data == null) {
            return
        }

        val params = Arguments.createMap()
        // The whole training travels as JSON next to its id.
        params.putString("training", serializer.encodeToString<Training>(data))
        params.putString("trainingId", data.id)

        reactModule?.sendEvent(
            App.getInstance()
                .reactNativeHost.reactInstanceManager
                ?.currentReactContext,
            event,
            params,
        )
    }

    private fun setPrivacyChoice() {
        holderTraining.privacy =
            TrainingPrivacy.setPrivate(contentBinding.switchPrivate.isChecked).id
        if (holderTraining.privacy == null) {
            CrashReporter.recordNonFatal(
                Throwable("HolderTraining privacy being null in AfterTrainingActivity#setPrivacyChoice"),
            )
        }
    }

    private fun setCalendarFromIntent(intent: Intent?) {
        // The calendar icon is shown even when the extra is missing, in which case calendarId and
        // the training's calendar item become null.
        val calendar = findViewById<View>(R.id.spinner_calendar_icon)
        calendar.visibility = View.VISIBLE
        calendarId = intent?.getStringExtra("CalendarId")

        holderTraining.calendarItem = calendarId
    }

    private fun setupListeners() {
        findViewById<RelativeLayout>(R.id.training_type_select).setOnClickListener {
            openTrainingSelect()
        }
        // Back presses go through the same discard confirmation as the back button.
        this.onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    confirmDiscard()
                }
            },
        )

        findViewById<ImageView>(R.id.backButtonEditTraining)
            .setOnClickListener { confirmDiscard() }
        findViewById<ImageButton>(R.id.information_sharing)
            .setOnClickListener { TrainingDialogHelper(this).showSharingInfoDialog() }
        // Visibility is decided once at setup, so later type changes do not show or hide the help
        // icon.
        findViewById<ImageView>(R.id.imageHelp)
            .setVisibility(if (hasRidingTypes() || holderTraining.isManualTraining() || AppUtils.hasPremium()) View.GONE else View.VISIBLE)
        findViewById<ImageView>(R.id.imageHelp)
            .setOnClickListener { TrainingDialogHelper(this).showManualGaitsDialog() }
        // Saving is blocked while loadingImage is visible, so media still being added cannot be
        // missed by the save.
        findViewById<Button>(R.id.save_button)
            .setOnClickListener {
                // ignore saving while media is still loading
                if (contentBinding.loadingImage.visibility == View.GONE) {
                    handleSavingTraining()
                }
            }

        val riderSentimentViews =
            listOf(
                contentBinding.answerRiderHappy0,
                contentBinding.answerRiderHappy1,
                contentBinding.answerRiderHappy2,
                contentBinding.answerRiderHappy3,
                contentBinding.answerRiderHappy4,
            )
        val horseSentimentViews =
            listOf(
                contentBinding.answerHorseHappy0,
                contentBinding.answerHorseHappy1,
                contentBinding.answerHorseHappy2,
                contentBinding.answerHorseHappy3,
                contentBinding.answerHorseHappy4,
            )
        // Each click passes the score stored at click time, so the helper can compare it with the
        // clicked button.
        riderSentimentViews.forEach {
            it.setOnClickListener { view -> onRiderPerformanceClick(view, holderTraining.riderPerformance) }
        }
        horseSentimentViews.forEach {
            it.setOnClickListener { view -> onHorsePerformanceClick(view, holderTraining.horsePerformance) }
        }

        // Set up dropdowns
        val horseId =
            if (isEditMode) {
                holderTraining.horse
            } else {
                TrainingManager.training?.let {
                    it.horse ?: holderTraining.horse
                } ?: holderTraining.horse
            }
        // A duplicate loads the active horse with no preset id, ignoring the horseId computed
        // above.
        if (intent.getBooleanExtra("duplicatedTraining", false)) {
            TrainingDialogHelper(this)
                .loadActiveHorse(
                    horseId = null,
                ) { selectedHorseId ->
                    holderTraining.horse = selectedHorseId

                    // A horse change can change whether the tölt slider applies, so the sliders
                    // are refreshed.
                    updateSliderVisibility()
                }
        } else {
            TrainingDialogHelper(this)
                .loadActiveHorse(
                    horseId = horseId,
                ) { selectedHorseId ->
                    holderTraining.horse = selectedHorseId

                    updateSliderVisibility()
                }
        }
        // The ground spinner starts at the training's current ground and writes each choice back
        // into it.
        TrainingDialogHelper(this)
            .setupGroundSpinner(
                currentGround = holderTraining.ground,
            ) { selectedGround ->
                holderTraining.ground = selectedGround
            }
    }

    private fun updateSliderVisibility() {
        // Gait sliders appear for riding-type selections or manual trainings; the tölt slider
        // additionally needs an Icelandic active horse.
        contentBinding.gaitSliderLayout.visibility = if (hasGaitData()) View.VISIBLE else View.GONE
        contentBinding.toltSliderLayout.visibility =
            if (AppUtils.isIcelandicActiveHorse() && hasGaitData()) View.VISIBLE else View.GONE
    }

    /**
     * Sets up listener for each stride seekbar, which makes sure that the combined total of all
     * seekbar progress percentages cannot go over 100%. While the total is over 100%, every
     * seekbar other than the changed one is reduced by one. After all seekbar percentages are
     * calculated, text views with associated stride/gait names and elapsed time are updated as well.
     */
    private fun setupSeekbarListeners() {
        for (seekBar: SeekBar in strideSeekbars) {
            // Set before the listener is attached, so this reset does not rewrite the labels.
            seekBar.progress = 0
            seekBar.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override
                    fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean,
                    ) {
                        // The loop only stops once the four percentages sum to 100 or less. Each
                        // pass lowers every other seekbar by one, so the total drops by three per
                        // pass. For example, walk 50, trot 30 and canter 20 with tölt moved to 6
                        // give 106; two passes leave 48, 28, 18 and 6, which sum to 100. Setting
                        // progress here fires this listener again for the other seekbars, which
                        // then only update the labels.
                        if (!adjustingSeekbars) {
                            adjustingSeekbars = true
                            while (strideSeekbars[0].progress + strideSeekbars[1].progress +
                                strideSeekbars[2].progress + strideSeekbars[3].progress > 100
                            ) {
                                for (seek: SeekBar in strideSeekbars) {
                                    // Seekbars are told apart by view id, so the four views need
                                    // distinct ids. A bar already at 0 cannot go lower, because
                                    // progress is clamped to its range, so a pass may cut the
                                    // total by fewer than three.
                                    if (seekBar.id != seek.id) {
                                        seek.progress = seek.progress - 1
                                    }
                                }
                            }
                            adjustingSeekbars = false
                        }

                        for (index: Int in 0 until strideTextViews.size) {
                            val fallbackString =
                                when (index) {
                                    0 -> getString(R.string.horse_gait_walk)
                                    1 -> getString(R.string.horse_gait_trot)
                                    2 -> getString(R.string.horse_gait_canter)
                                    3 -> getString(R.string.horse_gait_tolt)
                                    else -> ""
                                }
                            // A new training uses the merged dataTraining for its total time. The
                            // merge also copies the current choices onto dataTraining on each
                            // slider change.
                            val dataTraining = dataTraining
                            val training =
                                if (dataTraining != null) mergeTrainings(holderTraining, dataTraining) else holderTraining
                            val time =
                                resources
                                    .getString(
                                        R.string.unit_minutes_short_num,
                                        TimeUnit.SECONDS.toMinutes(
                                            (training.total.time * strideSeekbars[index].progress / 100.0)
                                                .roundToLong(),
                                        ),
                                    ).lowercase()
                            strideTextViews[index].text = "$fallbackString $time"
                        }
                    }

                    override
                    fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override
                    fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                },
            )
        }
    }

    private fun setupRangeBar(training: Training) {
        val rangeBar: RangeBar = findViewById<View>(R.id.rangebar) as RangeBar

        // Setting the range for the range bar that helps us trim the training
        val originalTotalTime: Double = training.originalTotalTime()
        val startDate: Date = training.date.toDate()
        // Long trainings use a coarser scale
        val multiplier: Int =
            when {
                // Example: 12,000 s total exceeds 9,999, so the multiplier is 10 and tickEnd is
                // 1,200. Totals up to 9,999 s use one tick per second.
                originalTotalTime > 999999 -> 1000
                originalTotalTime > 99999 -> 100
                originalTotalTime > 9999 -> 10
                else -> 1
            }
        // Trainings shorter than 2 s hide the trim controls entirely.
        if (originalTotalTime < 2) {
            contentBinding.trimLayout.visibility = View.GONE
            return
        }
        rangeBar.tickEnd = originalTotalTime.toFloat() / multiplier
        rangeBar.tickStart = 0f
        rangeBar.setDrawTicks(false)
        // The left pin sits at the start trim and the right pin at total minus end trim. Example:
        // start 300 s and end 500 s of 12,000 s with multiplier 10 put the pins at 30 and 1,150.
        rangeBar.setRangePinsByValue(
            training.trimmedSecondsStart / multiplier.toFloat(),
            (originalTotalTime - training.trimmedSecondsEnd).toFloat() / multiplier,
        )

        // Pin labels show clock time. Example: pin value "30" with multiplier 10 is 300 s, so a
        // 10:00 start shows 10:05, or 10:05 AM in 12-hour format.
        rangeBar.setFormatter { s ->
            val hourFormat = DateFormat.is24HourFormat(this)
            val startOffset = s.toFloatOrNull() ?: 0.0f
            val offsetSeconds = (startOffset * multiplier).toLong()

            val timeInMillis = startDate.time + offsetSeconds * 1000
            (if (hourFormat) DateTimeFormat.forPattern("HH:mm") else DateTimeFormat.forPattern("h:mm a"))
                .print(timeInMillis)
        }
        rangeBar.setTemporaryPins(false)
        rangeBar.setPinColor(ContextCompat.getColor(this, R.color.float_transparent))
        rangeBar.setPinTextColor(Color.BLACK)
        // Seeding from the stored trim makes isTrimChanged false until the user moves a pin.
        trimStart = training.trimmedSecondsStart
        trimEnd = training.trimmedSecondsEnd

        rangeBar.setOnRangeBarChangeListener(
            object : RangeBar.OnRangeBarChangeListener {
                override
                fun onRangeChangeListener(
                    rangeBar: RangeBar?,
                    index1: Int,
                    index2: Int,
                    start: String,
                    end: String,
                ) {
                    // A start label that is not a number is ignored, and the previous trim values
                    // stay.
                    val startFloat = start.toDoubleOrNull() ?: return
                    trimStart = training.getNextTrimmableMoment(startFloat * multiplier).toInt()
                    // Pins are snapped to trimmable moments and the end is turned into seconds
                    // from the end. Example: right pin 1,150 with multiplier 10 is 11,500 s; with
                    // 12,000 s total this leaves trimEnd 500, if that moment is trimmable.
                    trimEnd = (originalTotalTime - training.getLastTrimmableMoment(end.toDouble() * multiplier)).toInt()
                    // Trims shorter than one tick step collapse to 0, so a pin resting at either
                    // edge removes no time.
                    if (trimStart < multiplier) trimStart = 0
                    if (trimEnd < multiplier) trimEnd = 0
                    // An end trim that covers the whole training is reported and reset to no end
                    // trim.
                    if (trimEnd >= originalTotalTime) {
                        val dataMap = mapOf("OriginalTotalTime" to originalTotalTime,
                            "TrimEnd" to trimEnd,
                            "TrimStart" to trimStart)
                        CrashReporter.recordNonFatal(
                            Throwable("TrimEnd was bigger then originalTotalTime"),
                            dataMap)
                        trimEnd = 0}
                }
            },
        )
    }

    /**
     * Figures out if we should show the subscription popup depending on how old the account is
     * and when the popup was last shown.
     * @return true if the popup should be shown
     */
    private fun shouldShowSubscriptionPopup(): Boolean {
        // Premium users never get the popup.
        if (AppUtils.hasPremium()) {
            return false
        }

        // figure out if the user is new
        val recentlyCreated = Calendar.getInstance()
        recentlyCreated.add(Calendar.DATE, -30) // user is only "new" if account was created in last 30 days
        val firstValidPopupDate = recentlyCreated.time

        val userInfo: UserData? = DataCache.getInstance().getUserData()

        val timeCreated = userInfo?.createdAt?.toDate()
        // A user counts as recent only when the account creation date is known and later than 30
        // days ago.
        val isUserRecent = timeCreated != null && timeCreated > firstValidPopupDate

        // Falls back to the account creation date when the popup was never recorded as seen; with
        // neither date the popup is shown.
        val lastTimeSubscriptionPopupWasShown =
            AppPrefs.buyScreenSeenAt ?: timeCreated
            ?: return true // they have never seen the subscription popup before

        // Recent users may see it again after 7 days, all others after 14.
        val secondTryDate =
            if (isUserRecent) {
                val days = Calendar.getInstance()
                days.add(Calendar.DATE, -7)
                days.time
            } else {
                val twoWeeksAgo = Calendar.getInstance()
                twoWeeksAgo.add(Calendar.DATE, -14)
                twoWeeksAgo.time
            }

        // Example: last shown 10 days ago gives true for a recent user, since 7 days ago is after
        // it, and false for an older user, since 14 days ago is before it.
        return secondTryDate.after(lastTimeSubscriptionPopupWasShown)
    }

    private fun onHorsePerformanceClick(view: View?, prevSelection: Int?) {
        val horseButtons =
            listOf(
                contentBinding.answerHorseHappy0,
                contentBinding.answerHorseHappy1,
                contentBinding.answerHorseHappy2,
                contentBinding.answerHorseHappy3,
                contentBinding.answerHorseHappy4,
            )

        // The helper decides the new score from the clicked view and the previous score, and its
        // result replaces the stored horse score.
        val score =
            TrainingDialogHelper(this)
                .highlightSentimentButton(
                    clickedView = view,
                    btns = horseButtons,
                    currentTrainingSentiment = prevSelection,
                )
        holderTraining.horsePerformance = score
    }

    private fun saveTrainingIfReady(): Boolean {
        // Without both flags nothing is saved and the method still returns true; the save is
        // repeated through saveWhenReady once recording has ended.
        if (trainingSaved && notActiveTraining) {
            setPrivacyChoice()
            // Without dataTraining the event is reported and holderTraining itself is saved.
            val trainingToSave =
                if (dataTraining !=
                    null
                ) {
                    mergeTrainings(holderTraining, dataTraining!!)
                } else {
                    CrashReporter.recordNonFatal(Throwable(" DataTraining is zero error"))
                    holderTraining
                }

            // Gaits and trim are applied to the object that will be saved, whose trim seconds come
            // from the recorded training.
            applyManualGaits(trainingToSave)
            if (isTrimChanged(trainingToSave)) {
                if (trimEnd >= trainingToSave.originalTotalTime().toInt()) {
                    val dataMap = mapOf("OriginalTotalTime" to trainingToSave.originalTotalTime(),
                        "TrimEnd" to trimEnd,
                        "TrimStart" to trimStart)
                    CrashReporter.recordNonFatal(
                        Throwable("TrimEnd was bigger then originalTotalTime just before trimming training"),
                        dataMap)
                    trimEnd = 0
                }
                val validation = validateTrim(trainingToSave, trimStart, trimEnd)
                // A rejected trim returns false with trainingSaved still true, so a later save
                // click runs this again.
                if (!validation) return false
            }
            // Pending media lists replace any images and videos on the training; without a media
            // handler both become empty maps.
            val images = mediaHandler?.getPendingImagesFor(trainingToSave) ?: hashMapOf()
            val videos = mediaHandler?.getPendingVideosFor(trainingToSave) ?: hashMapOf()
            trainingToSave.images = images
            trainingToSave.videos = videos

            // Copied to a local value so the nullable field can be smart-cast below.
            val calendarId = calendarId
            if (calendarId != null) {
                AppUtils.cancelPlannedTrainingAlarm(
                    this,
                    calendarId,
                )
                trainingToSave.calendarItem = calendarId
            }
            // A training without a calendar link gets a calendar item id derived from its own id.
            if (trainingToSave.calendarItem == null) {
                trainingToSave.calendarItem = Training.trainingIdToCalendarItemId(trainingToSave.id)
            }
            // The metadata records whether the screen was opened for an interrupted training.
            trainingToSave._info =
                buildTrainingMetadata(intent.extras?.getBoolean("Interrupted_training", false) == true)
            logTrainingIssues(trainingToSave)
            if (trainingToSave.privacy == null) {
                CrashReporter.recordNonFatal(
                    Throwable(
                        "Will add training with privacy being null to UnsyncedTrainingsFileManager",
                    ),
                    mutableMapOf("training_id" to trainingToSave.id),
                )
            }
            val trainingRepository = TrainingRepositoryLocal()
            // Existing files for this training are cleared before the new copy is written.
            trainingRepository.clearTrainingFiles(trainingToSave)
            trainingRepository.saveTraining(trainingToSave)

            // Upload waits for connectivity inside TrainingSync2, and the feed post is written
            // from the same saved training.
            TrainingSync2().uploadTrainingsWhenOnline()
            TrainingSync2().writeFeedPost(trainingToSave)

            // The calendar fetch runs on a background coroutine not tied to this activity.
            CoroutineScope(Dispatchers.Default).launch {
                CalendarFetchCoroutine(trainingToSave, this@AfterTrainingActivity)()
            }
        }
        return true
    }

    private fun onRiderPerformanceClick(view: View?, prevSelection: Int?) {
        val riderButtons =
            listOf(
                contentBinding.answerRiderHappy0,
                contentBinding.answerRiderHappy1,
                contentBinding.answerRiderHappy2,
                contentBinding.answerRiderHappy3,
                contentBinding.answerRiderHappy4,
            )

        // Same scoring as the horse buttons, stored in riderPerformance.
        val score =
            TrainingDialogHelper(this)
                .highlightSentimentButton(
                    clickedView = view,
                    btns = riderButtons,
                    currentTrainingSentiment = prevSelection,
                )
        holderTraining.riderPerformance = score
    }

    private fun validateTrim(
        training: Training,
        newTrimSecondsStart: Int,
        newTrimSecondsEnd: Int,
    ): Boolean {
        val gradientSpeedProcessor =
            TrainingTrimmer()
        // The trimmer changes the training in place and returns false when the kept range is too
        // small. In that case only an OK dialog is shown and the caller stops saving.
        if (!gradientSpeedProcessor.trim(training, newTrimSecondsStart, newTrimSecondsEnd)) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(getString(R.string.trim_title))
            alertDialogBuilder
                .setMessage(getString(R.string.trim_too_small_error))
                .setPositiveButton(getString(R.string.general_ok)) { dialog, _ ->
                    dialog.dismiss()
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return false
        }
        trimValid = true
        return true
    }

    private fun confirmDiscard() {
        // Shared by both paths: pending media uploads are retried before the screen closes.
        val ontinue = {
            mediaHandler?.retryPendingUploads()
            finish()
        }
        // Edits close without confirmation; new trainings ask first, since discarding loses the
        // recording screen.
        if (isEditMode) {
            ontinue.invoke()
            return
        }
        TrainingDialogHelper(this)
            .showConfirmDialog(
                title = getString(R.string.after_training_dialog_title_delete_activity),
                text = getString(R.string.after_training_dialog_text_delete_activity),
                callBack = ontinue,
            )
    }

    private fun cancelTrainingNotification() {
        // An id of 0 means no training notification is recorded, and nothing is done.
        if (AppPrefs.duringTrainingNotificationID == 0) {
            return
        }
        // Only on Android P and above are active notifications checked and the stored id reset; on
        // older versions the id stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val notificationId = AppPrefs.duringTrainingNotificationID
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notifications = notificationManager.activeNotifications
            for (notification: StatusBarNotification in notifications) {
                // A training notification still showing here is cancelled and reported as
                // non-fatal.
                if (notification.id == notificationId) {
                    notificationManager.cancel(notification.id)
                    CrashReporter.log("AfterTraining")
                    CrashReporter
                        .recordNonFatal(
                            Throwable("Notification was not removed when stopForground was called"),
                        )
                }
            }
            AppPrefs.duringTrainingNotificationID = 0
        }
    }

    private fun updateTraining() {
        // Images are synced first, and the pending media lists then replace the training's media
        // maps.
        mediaHandler?.syncImages(holderTraining)
        val images = mediaHandler?.getPendingImagesFor(holderTraining) ?: hashMapOf()
        val videos = mediaHandler?.getPendingVideosFor(holderTraining) ?: hashMapOf()
        holderTraining.images = images
        holderTraining.videos = videos
        val trainingId = trainingId
        if (trainingId != null) {
            // The in-memory cache gets the edited training before the remote write.
            DataCache.getInstance().trainingCache[trainingId] =
                holderTraining

            // Every known type is written as true or as a field delete. Example: only Lungeing
            // selected gives Lungeing true and every other type deleted. A null type map leaves
            // this empty, so no types change.
            val trainingTypes = mutableMapOf<String, Any>()
            for (type: TrainingType in TrainingType.values()) {
                val holderTypes = holderTraining.trainingTypes
                if (holderTypes != null) {
                    if (!holderTypes.containsKey(type.id)) {
                        trainingTypes[type.id] = FieldValue.delete()
                    } else {
                        trainingTypes[type.id] = true
                    }
                }
            }

            val trainingRef = Training.documentRef(trainingId)
            val db = FirebaseFirestore.getInstance()
            val batch = db.batch()
            // The update replaces the images and videos fields whole, so removed media disappear,
            // which a merge would not do. An update also requires the document to exist, otherwise
            // the whole batch fails.
            batch.update(
                trainingRef,
                mapOf(
                    "images" to holderTraining.images,
                    "videos" to holderTraining.videos,
                ),
            )
            batch.set(trainingRef, holderTraining, SetOptions.merge())
            // Written after the merged training, so types that were deselected are deleted;
            // merging the training's own type map alone would keep them.
            batch.set(trainingRef, hashMapOf("trainingTypes" to trainingTypes), SetOptions.merge())

            val fileManager = TrainingFilesManager(this)
            // The local copy is rewritten only when a training file for this id is already stored.
            if (fileManager.fileExists(TrainingFileType.Training, trainingId)) {
                TrainingRepositoryLocal().saveTraining(holderTraining)
            }

            // The commit result is not observed; handleSavingTraining finishes the screen right
            // after this returns.
            batch.commit()

            return
        }
        // Without an id nothing is written or cached; only the report is made.
        CrashReporter.recordNonFatal(Throwable("TrainingId was null when trying to update training"))
    }

    private fun buildTrainingMetadata(interruptedTraining: Boolean): TrainingInfo {
        val runtime = getSystemService(POWER_SERVICE) as PowerManager
        val path: File = Environment.getRootDirectory()
        val stat = StatFs(path.absolutePath)
        // Free space on the system root partition, in MiB. Example: 2,147,483,648 bytes gives
        // 2,048.
        val bytesAvailable: Long = stat.availableBlocksLong * stat.blockSizeLong
        val phoneMemory: Int = (bytesAvailable / (1024 * 1024)).toInt()
        val coreCount = Runtime.getRuntime().availableProcessors()
        val audioFeedbackSettings = LanneTroSetting.getSavedSetting()

        // Audio feedback settings are stored only while audio feedback is on; otherwise the field
        // is null.
        val lanneTroSettings =
            if (audioFeedbackSettings.audioFeedback) {
                LanneTroSettings(
                    audioFeedbackSettings.audioFeedback,
                    audioFeedbackSettings.intervalCount,
                    audioFeedbackSettings.voiceIndex,
                    audioFeedbackSettings.updateOnIndex,
                    audioFeedbackSettings.gaitTimeMetric,
                    audioFeedbackSettings.timeMetric,
                    audioFeedbackSettings.distanceMetric,
                    audioFeedbackSettings.currentSpeedMetric,
                    audioFeedbackSettings.averageSpeedMetric,
                    audioFeedbackSettings.turnsMetric,
                    audioFeedbackSettings.walkGoal,
                    audioFeedbackSettings.trotGoal,
                    audioFeedbackSettings.canterGoal,
                    audioFeedbackSettings.toltGoal,
                    audioFeedbackSettings.volume,
                )
            } else {
                null
            }

        // The model name is sent only while the alternative gait detection flag is enabled.
        val specifiedLstmChoice: String? =
            if (FeatureFlag.ALTERNATIVE_GAIT_DETECTION.enabled()) {
                "lstm_model54"
            } else {
                null
            }

        // Arguments are positional; the interrupted flag is passed negated.
        return TrainingInfo(
            "android",
            "9.241016.14637",
            14637,
            phoneMemory,
            coreCount,
            !interruptedTraining,
            runtime.isPowerSaveMode,
            android.os.Build.MODEL,
            android.os.Build.VERSION.RELEASE,
            com.google.firebase.Timestamp.now(),
            specifiedLstmChoice,
            true,
            lanneTroSettings,
        )
    }

    private fun duplicateTraining(): String {
        // A fresh id and document reference are made before any field changes.
        val trainingId = Training.newId()
        val trainingRef = Training.documentRef(trainingId)
        mediaHandler?.syncImages(holderTraining)
        val images = mediaHandler?.getPendingImagesFor(holderTraining) ?: hashMapOf()
        val videos = mediaHandler?.getPendingVideosFor(holderTraining) ?: hashMapOf()
        holderTraining.images = images
        holderTraining.videos = videos

        // The source id must be recorded before id is overwritten on the next line.
        holderTraining.duplicatedFrom = holderTraining.id
        holderTraining.id = trainingId
        holderTraining.detailedTrainingId = trainingId
        holderTraining.calendarItem = Training.trainingIdToCalendarItemId(trainingId)
        val currentUserId = holderTraining.user
        if (currentUserId != null) {
            // document() makes a random id locally without writing, so the new training points to
            // a feed post id before writeFeedPost runs.
            holderTraining.feedPost = FirebaseFirestore.getInstance().collection("users").document(currentUserId)
                .collection("posts").document().id
        }

        val sync = TrainingSync2()
        sync.writeFeedPost(holderTraining)

        ChallengeProgressManager.updateChallengeProgress(holderTraining)

        reactModule?.useCalendarFetcherService(
            App.getInstance()
                .reactNativeHost.reactInstanceManager
                ?.currentReactContext,
            holderTraining.horse,
        )
        sendReactEvent("onTrainingUpdated", holderTraining)

        // The id is returned before this write finishes. Analytics and file copies happen only on
        // success.
        val task = trainingRef.set(holderTraining)
        task
            .addOnSuccessListener { _ ->
                AnalyticsEvent.trainingDuplicated.log()

                val params =
                    mutableMapOf<String, Any?>(
                        "original_training_id" to holderTraining.duplicatedFrom,
                        "new_training_id" to trainingId,
                    )

                SegmentAnalyticsEvent.TrainingDuplicated.trackEvent(params)
                // Filled asynchronously by loadTrainingFiles. If loading has not finished by the
                // time the write succeeds, the map is empty and no files are copied.
                val imageTask = filesByType

                for ((type, file) in imageTask) {
                    // holderTraining.id is the new id by now, so each file is renamed to the new
                    // training's path and uploaded to its type's folder only if the rename worked.
                    val fileName = TrainingFilesManager(this).getFile(type, holderTraining.id)
                    val renamed = file.renameTo(fileName)
                    if (renamed) {
                        val storage = FirebaseStorage.getInstance()
                        val ref = storage.getReferenceFromUrl(App.getInstance().getString(R.string.bucket_ref))
                            .child(type.firebaseFolder).child(fileName.name)
                        ref.putFile(Uri.fromFile(fileName), TrainingUploader().buildMetadata())
                    }
                }
            }
        return trainingId
    }

    private fun loadTrainingFiles(trainingId: String) {
        val repo = TrainingRepository()
        // Both files load in parallel on a background dispatcher.
        CoroutineScope(Dispatchers.Default).launch {
            val locationFilteredFileDeferred =
                async {
                    LoadLocationFilteredCoroutine(repo, trainingId)()
                }
            val stepsFileDeferred =
                async {
                    LoadStepsCoroutine(repo, trainingId)()
                }
            val stepsFile = stepsFileDeferred.await()
            val locationFilteredFile = locationFilteredFileDeferred.await()
            // The map is filled only when both files exist, and only on the main thread, where it
            // is also read.
            if (stepsFile != null && locationFilteredFile != null) {
                withContext(Dispatchers.Main) {
                    filesByType[TrainingFileType.Steps] = stepsFile
                    filesByType[TrainingFileType.LocationFiltered] = locationFilteredFile
                }
            }
        }
    }

    /**
     * Local files of the source training, by type, to be copied when duplicating.
     */
    private var filesByType: MutableMap<TrainingFileType, File> = mutableMapOf()

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AfterTrainingBinding.inflate(layoutInflater)
        // The form views live in the nested content binding; most handlers use contentBinding.
        contentBinding = binding.activityAfterTrainingContent

        setContentView(binding.root)
        contentBinding.noteInput.clearFocus()

        trainingId = intent.getStringExtra("trainingId")

        MiscUtils.setupWindow(this)

        reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))
        // A missing id leaves holderTraining with an empty id.
        holderTraining.id = trainingId ?: ""

        // determine whether this is a new training or editing an existing one
        isEditMode = !intent.getBooleanExtra("newTraining", true)
        // check if coming from duplicate button
        isDuplicate = intent.getBooleanExtra("duplicatedTraining", false)

        contentBinding.addMediaButton.setOnClickListener {
            showMediaPicker()
        }
        // Created before the intent's images are added below, since those calls go through this
        // handler.
        mediaHandler =
            TrainingMediaManager(
                this,
                contentBinding.loadingImage,
                contentBinding.cameraImage,
                contentBinding.imageSliderContainer,
            )

        // add training types that the user selected on Dashboard
        if (intent.extras?.containsKey("TrainingTypes") == true) {
            // The dashboard's type map sets the label and the holder's types and ids.
            @Suppress("UNCHECKED_CAST")
            val types = intent.extras?.getSerializable("TrainingTypes") as HashMap<String, Boolean>
            TrainingDialogHelper(this)
                .updateRideTypeLabel(
                    trainingTypeHashMap = types,
                ) { updatedTypes ->
                    holderTraining.trainingTypes = HashMap(updatedTypes)
                    trainingTypeIds = ArrayList(types.keys)
                }
        }

        // if it is known which calendar event is being recorded
        if (intent.extras?.containsKey("CalendarId") == true) {
            // setCalendarFromIntent runs only when the extra is present.
            setCalendarFromIntent(intent)
        }

        // initialize note if a note has already been written from last screen
        if (intent.extras?.containsKey("NoteWriten") == true) {
            contentBinding.noteInput.setText(intent.getStringExtra("NoteWriten"))
        }

        // if calendarRecurringId was passed through
        if (intent.extras?.containsKey("calendarRecurringId") == true) {
            holderTraining.calendarRecurringId = intent.getStringExtra("calendarRecurringId")
        }
        // trailId
        if (intent.extras?.containsKey("trailId") == true) {
            holderTraining.trailId = intent.getStringExtra("trailId")
        }

        // insert images from last activity
        if (intent.extras?.containsKey("TrainingImages") == true) {
            val list = intent.extras?.getStringArrayList("TrainingImages")
            if (!list.isNullOrEmpty()) {
                for (path: String in list) {
                    val file = File(path).name
                    // local files are loaded from their uri, everything else from its path
                    if (path.indexOf("file") == 0) {
                        val filePath = path.replace("file://", "")
                        val uri = Uri.fromFile(File(filePath))
                        // The current time string is appended before slugifying, so picking the
                        // same file twice gives different names.
                        val fileName = AppUtils.slugify(file + Clock.currentTimeString())
                        mediaHandler?.addImageItem(Glide.with(this), uri, fileName, holderTraining)
                    } else {
                        mediaHandler?.addLinkImageItem(Glide.with(this), path, file, holderTraining)
                    }
                }
            }
        }

        if (intent.extras?.getBoolean("openedFromTrainingInterruptionNotification", false) == true) {
            SegmentAnalyticsEvent.InterruptedTrainingNotificationPressed.trackEvent()
        }

        val now = Date()
        val deviceManufacturer = Build.MANUFACTURER
        val params = Bundle()
        params.putString("Manufacturer", deviceManufacturer)
        CrashReporter.log("Manufacturer $deviceManufacturer")
        params.putString("trainingId", trainingId)

        if (intent.extras?.getBoolean("Interrupted_training", false) == true) {
            // The interruption is recorded as a validation issue on the training, so
            // logTrainingIssues reports it when the training is saved.
            holderTraining._error[ValidationIssue.TRAINING_INTERRUPTED.id] = true

            // Interruptions within the first five training indexes count as early.
            val early = TrainingManager.trainingIndex <= 5
            val startTime =
                TrainingManager.training
                    ?.date
                    ?.toDate()

            // Seconds from the training's start to now, or null when TrainingManager has no start
            // date.
            val interruptionDuration = startTime?.let { (now.time - it.time) / 1000.0 }

            val pauses = holderTraining.pauses ?: mutableListOf()
            // A pause still open at the interruption is closed at now, in epoch seconds.
            if (pauses.isNotEmpty() && pauses.last().endedAt == null) {
                pauses.last().endedAt = now.time / 1000.0
            }

            val phone = PhoneModel.detectPhoneModel()

            InterruptionAnalytics().logInterruptedTraining(phone, early, interruptionDuration, params)

            BackgroundRestrictionHelper().showTrainingInterruptedDialog(
                phone,
                this,
                early,
            )

            // A leftover training notification from the interrupted ride is removed.
            cancelTrainingNotification()
        } else {
            AnalyticsEvent.NotInterruptedTraining.log(params)
        }

        if (savedInstanceState != null) {
            // Runs after the intent was read, so restored values such as trainingId override the
            // intent's.
            restoreState(savedInstanceState)
        }

        // Any phase other than active counts as recording ended, which allows the deferred save.
        if (TrainingManager.phase != TrainingPhase.ActiveTraining) {
            notActiveTraining = true
        }

        if (isEditMode) {
            // loading a training that has already been recorded
            loadTrainingFromIntent()
            // Manual trainings hide the trim controls, and setupRangeBar is still called for them.
            if (holderTraining.isManualTraining == true
            ) {
                contentBinding.trimLayout.visibility = View.GONE
            }
            setupRangeBar(holderTraining)
            if (isDuplicate) {
                // Load files already in storage that might be needed for recurring/dupe trainings
                trainingId?.let { loadTrainingFiles(it) }
            }
        } else {
            // new training
            trackSavedTraining(now)
            val trainingManagerTraining = TrainingManager.training
            if (trainingManagerTraining?.date != null) {
                // The range bar needs the recorded training's start date for its labels; without
                // it trimming is hidden.
                setupRangeBar(trainingManagerTraining)
            } else {
                contentBinding.trimLayout.visibility = View.GONE
            }
        }

        // Seekbars are set up after the training has been loaded, so edit percentages use the
        // loaded gait times.
        initStrideSeekbars()
        setupListeners()
        updateSliderVisibility()
        // The startup trace ends once this screen is ready.
        CrashReporter.startupTrace.putAttribute("endpoint", "AfterTraining")
        CrashReporter.startupTrace.stop()
    }

    override
    fun onDestroy() {
        mediaHandler?.clearVideoCache()
        // The active horse callback registered under this screen's key is removed so it is not
        // called after destruction.
        ActiveHorseHandler.callbacks.remove(
            "AfterTraining",
        )
        super.onDestroy()
    }

    override
    fun onResume() {
        ScreenTrackingType.AfterTrainingScreen.setCurrentScreen(this)

        super.onResume()
    }

    override
    fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Keys must match those read in restoreState.
        savedInstanceState.putBoolean("15131241", summaryPending)
        savedInstanceState.putBoolean("1512151", trainingSaved)
        savedInstanceState.putBoolean("1512556", notActiveTraining)
        savedInstanceState.putString("17131241", trainingId)
        // The training is stored only when it has an id. Encoding errors are caught, and the state
        // is still saved without it.
        if (dataTraining?.id != null) {
            CrashReporter.log("Training is being read")
            try {
                CrashReporter.log("Training is${dataTraining.toString()}")

                if (dataTraining != null) {
                    CrashReporter.log("Training is not null")
                    savedInstanceState.putString(
                        "17141316",
                        serializer.encodeToString<Training>(dataTraining!!),
                    )
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (exception: IllegalArgumentException) {
                CrashReporter.log("Training is not error")
                CrashReporter.log("Training is${dataTraining.toString()}")
            }
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    private fun openSummaryAndFinish(checkChallenge: Boolean) {
        val eventParams = Bundle()
        // Duration since the screen was created, in whole seconds.
        eventParams.putInt(
            "duration",
            ((Calendar.getInstance().timeInMillis - startCalendar.timeInMillis) / 1000.0).toInt(),
        )
        // The new training is not yet in the cached list, hence the +1. Example: 4 cached
        // trainings give trainingNumber 5.
        val trainingCount = App.getInstance().getUserData()?.trainings?.size ?: 0
        eventParams.putInt("trainingNumber", trainingCount + 1)
        AnalyticsEvent.trainingCreated.log(eventParams)
        UserPropertiesManager.UserProperty.TrainingCount.log(
            UserPropertiesManager
                .getInstance()
                .formatTrainingCount(trainingCount + 1),
        )
        // History opens first without animation and the summary is started on top of it, so going
        // back from the summary lands in history.
        val intent = Intent(this, TrainingHistoryNewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)

        // The last flag is true for a new or duplicated training and false for a plain edit.
        val intentSummary =
            TrainingSummaryActivity.newTrainingIntent(
                this,
                trainingId,
                ownerId(),
                false,
                !isEditMode || isDuplicate,
            )
        startActivity(intentSummary)

        if (!isEditMode) {
            val data = DataCache.getInstance().getUserData()
            val reviewPromptAvailable = data?.ratingRequests?.isNotEmpty() == true
            // The buy popup needs a pending rating request, no premium, and the time rules of
            // shouldShowSubscriptionPopup.
            if (reviewPromptAvailable &&
                !AppUtils.hasPremium() &&
                shouldShowSubscriptionPopup()
            ) {
                // The seen time is stored before launching, so the next check measures from now.
                AppPrefs.setRecurringBuyScreenSeenAt(Date())
                PremiumNavigator.launch(
                    this,
                    SubscriptionReason.RecurringPopup,
                    PremiumEntryPoint.OpenedFromRecurringBuyScreen,
                    null,
                )
            }

            // a completed challenge shows its popup
            if (checkChallenge) {
                // The completed flag is cleared before its popup opens, so it shows once.
                AppPrefs.setChallengeCompleted(false)
                startActivity(Intent(this, ChallengePopupActivity::class.java))
            }
        }

        finish()
    }

    /**
     * Downloads the training's images and videos from Firebase Storage and shows them through the media handler.
     */
    private fun loadMediaFromStorage(dataTraining: Training) {
        val images = dataTraining.images
        val videos = dataTraining.videos
        // One counter is shared by image and video downloads. The media container is shown again
        // only after every download finished.
        var fileLoadCompleted = 0

        // The media container is hidden while downloads run and a progress indicator shows
        // instead.
        if (images.isNotEmpty()) {
            contentBinding.mediaContainer.visibility = View.GONE
            contentBinding.mediaLoadingProgress.visibility = View.VISIBLE
            val storage = FirebaseStorage.getInstance()
            // Create storage and file refs
            val imageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            for (key: String in images.keys) {
                // Each image downloads to the external pictures folder as its key plus ".jpg".
                val localFile = File(imageDirectory, "$key.jpg")
                val storageRef =
                    storage.getReferenceFromUrl(
                        getString(R.string.bucket_ref),
                    ).child("trainingimages")
                        .child(key)
                val filerRef = storageRef.getFile(localFile)
                filerRef.addOnSuccessListener { taskSnapshot: FileDownloadTask.TaskSnapshot ->
                    if (isDestroyed || isFinishing) return@addOnSuccessListener
                    mediaHandler?.addImageItem(
                        Glide.with(this),
                        Uri.fromFile(localFile),
                        key,
                        dataTraining,
                    )
                    fileLoadCompleted++
                    if (fileLoadCompleted == images.keys.size + videos.keys.size) {
                        contentBinding.mediaContainer.visibility = View.VISIBLE
                        contentBinding.mediaLoadingProgress.visibility = View.GONE
                    }
                }.addOnFailureListener {
                    if (isDestroyed || isFinishing) return@addOnFailureListener
                    fileLoadCompleted++
                    if (fileLoadCompleted == images.keys.size + videos.keys.size) {
                        contentBinding.mediaContainer.visibility = View.VISIBLE
                        contentBinding.mediaLoadingProgress.visibility = View.GONE
                    }
                }
            }
        }
        if (videos.isNotEmpty()) {
            contentBinding.mediaContainer.visibility = View.GONE
            contentBinding.mediaLoadingProgress.visibility = View.VISIBLE
            val storage = FirebaseStorage.getInstance()
            // Create storage and file refs
            val imageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            for (key: String in videos.keys) {
                // Videos use the same folder with ".mp4" and the "trainingvideos" storage path.
                val localFile = File(imageDirectory, "$key.mp4")
                val storageRef =
                    storage.getReferenceFromUrl(
                        getString(R.string.bucket_ref),
                    ).child("trainingvideos")
                        .child(key)
                val filerRef = storageRef.getFile(localFile)
                filerRef.addOnSuccessListener { taskSnapshot: FileDownloadTask.TaskSnapshot ->
                    if (isDestroyed || isFinishing) return@addOnSuccessListener
                    mediaHandler?.addVideoItem(
                        Glide.with(this),
                        Uri.fromFile(localFile),
                        key,
                        dataTraining,
                    )
                    fileLoadCompleted++
                    if (fileLoadCompleted == images.keys.size + videos.keys.size) {
                        contentBinding.mediaContainer.visibility = View.VISIBLE
                        contentBinding.mediaLoadingProgress.visibility = View.GONE
                    }
                }.addOnFailureListener {
                    if (isDestroyed || isFinishing) return@addOnFailureListener
                    fileLoadCompleted++
                    if (fileLoadCompleted == images.keys.size + videos.keys.size) {
                        contentBinding.mediaContainer.visibility = View.VISIBLE
                        contentBinding.mediaLoadingProgress.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun getManipulationOperation(): TrainingManipulationOperation =
        TrainingManipulationOperation.getType(isEditMode, isDuplicate)

    /**
     * Gait sliders apply to riding-type selections and to manual trainings.
     */
    private fun hasGaitData(): Boolean = hasRidingTypes() || holderTraining.isManualTraining()

    /**
     * The owner comes from holderTraining, falling back to dataTraining's user.
     */
    private fun ownerId(): String? = holderTraining.user ?: dataTraining?.user

    private fun trackSavedTraining(timeStamp: Date) {
        // Live tracking is paused and finished only when the setting it depends on is enabled.
        if (AppUtils.isSettingEnabled()) {
            LiveTrackingUtilFS.setPaused()
            LiveTrackingUtilFS.finishLiveTracking()
        }

        AnalyticsEvent.trackedTrainingSaved.log()
        CoroutineScope(Dispatchers.Default).launch {
            // The coroutine is told whether recording was still active when the screen opened, and
            // gets the open time.
            SaveOrProcessCoroutine(
                this@AfterTrainingActivity,
                TrainingManager.phase == TrainingPhase.ActiveTraining,
                timeStamp,
            )(this)
        }
    }

    private fun loadTrainingFromIntent() {
        // Without this extra the holder keeps the values set in onCreate.
        val intentTraining = intent.getStringExtra("17141315")
        intentTraining ?: return
        try {
            // The decoded training replaces holderTraining, and its stored media download from
            // storage.
            holderTraining = Json.decodeFromString<Training>(intentTraining)
            loadMediaFromStorage(holderTraining)
            if (holderTraining.horsePerformance != null) {
                // The stored score is used as an index into the five buttons, 0 to 4, to mark the
                // saved choice.
                val perf = holderTraining.horsePerformance!!
                val button =
                    listOf(
                        contentBinding.answerHorseHappy0,
                        contentBinding.answerHorseHappy1,
                        contentBinding.answerHorseHappy2,
                        contentBinding.answerHorseHappy3,
                        contentBinding.answerHorseHappy4,
                    )[perf]
                onHorsePerformanceClick(button, null)
            } else {
                // With no stored score the handler still runs with a null view, so
                // horsePerformance takes whatever the helper returns for that.
                onHorsePerformanceClick(null, null)
            }
            if (holderTraining.riderPerformance != null) {
                val perf = holderTraining.riderPerformance!!
                val button =
                    listOf(
                        contentBinding.answerRiderHappy0,
                        contentBinding.answerRiderHappy1,
                        contentBinding.answerRiderHappy2,
                        contentBinding.answerRiderHappy3,
                        contentBinding.answerRiderHappy4,
                    )[perf]
                onRiderPerformanceClick(button, null)
            } else {
                onRiderPerformanceClick(null, null)
            }
            // The switch is set only for privacy ids that TrainingPrivacy knows; other values
            // leave it unchanged.
            if (TrainingPrivacy.contains(holderTraining.privacy)) {
                val isPrivate =
                    TrainingPrivacy
                        .getPrivacyByID(holderTraining.privacy)
                        .isPrivate()
                contentBinding.switchPrivate.isChecked = isPrivate
            }
            // A null type map is shown as an empty selection.
            val types = holderTraining.trainingTypes ?: hashMapOf()
            TrainingDialogHelper(this)
                .updateRideTypeLabel(
                    trainingTypeHashMap = types,
                ) { updatedTypes ->
                    holderTraining.trainingTypes = HashMap(updatedTypes)
                    trainingTypeIds = ArrayList(updatedTypes.keys)

                    updateSliderVisibility()
                }
            contentBinding.noteInput.setText(holderTraining.writtenText)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        // For the coroutines and handlers of this screen that run outside it. Leaving the screen
        // runs on the UI thread.
        fun getDataTraining(activity: AfterTrainingActivity) = activity.dataTraining
        fun setDataTraining(activity: AfterTrainingActivity, training: Training?) { activity.dataTraining = training }
        fun getTrainingFileName(activity: AfterTrainingActivity) = activity.trainingId
        fun setTrainingId(activity: AfterTrainingActivity, id: String?) { activity.trainingId = id }
        fun isTrainingFinished(activity: AfterTrainingActivity) = activity.trainingSaved
        fun setNotActiveTraining(activity: AfterTrainingActivity, value: Boolean) { activity.notActiveTraining = value }
        /**
         * Always runs on the UI thread; the returned Boolean is dropped.
         */
        fun saveWhenReady(activity: AfterTrainingActivity) = activity.runOnUiThread { activity.saveTrainingIfReady() }
        fun onMotionDropDialog(activity: AfterTrainingActivity) = activity.showMotionDropDialog()
        fun getReactModule(activity: AfterTrainingActivity) = activity.reactModule
        fun trackTrainingFromHolder(activity: AfterTrainingActivity, training: Training) = activity.trackTrainingCreated(training)
        /**
         * Hops to the UI thread before starting activities and finishing.
         */
        fun finishWithSummary(activity: AfterTrainingActivity, checkChallenge: Boolean) =
            activity.runOnUiThread { activity.openSummaryAndFinish(checkChallenge) }
        fun setCalendarId(activity: AfterTrainingActivity, id: String?) { activity.calendarId = id }
        fun setTrainingTypeIds(activity: AfterTrainingActivity, ids: ArrayList<String>?) { activity.trainingTypeIds = ids }
        fun getHolderTraining(activity: AfterTrainingActivity) = activity.holderTraining
        /**
         * Lets background code refresh the sliders after changing training types.
         */
        fun refreshSliderVisibility(activity: AfterTrainingActivity) = activity.updateSliderVisibility()

        fun createIntent(
            context: Context,
            trainingId: String,
            interrupted: Boolean = false,
            newTraining: Boolean,
            trainingTypes: HashMap<String, Boolean>? = null,
            calendarId: String? = null,
            noteWritten: String? = null,
            calendarRecurringId: String? = null,
            trailId: String? = null,
            duplicated: Boolean = false,
            trainingImages: ArrayList<String>? = null,
        ): Intent {
            val intent = Intent(context, AfterTrainingActivity::class.java)
            // Extra keys here must match those read in onCreate.
            intent.putExtra("trainingId", trainingId)
            intent.putExtra("newTraining", newTraining)
            // An interrupted start is also reported as non-fatal with TrainingManager's current
            // training.
            if (interrupted) {
                intent.putExtra("Interrupted_training", interrupted)
                val dataMap = mapOf("training" to TrainingManager.getTraining())
                CrashReporter.recordNonFatal(
                    Throwable("Training was interrupted"),
                    dataMap,
                )
            }
            // Optional extras are added only when given, so the containsKey checks in onCreate
            // tell absent values apart.
            if (trainingTypes != null) intent.putExtra("TrainingTypes", trainingTypes)
            if (calendarId != null) intent.putExtra("CalendarId", calendarId)
            if (noteWritten != null) intent.putExtra("NoteWriten", noteWritten)
            if (calendarRecurringId != null) intent.putExtra("calendarRecurringId", calendarRecurringId)
            if (trailId != null) intent.putExtra("trailId", trailId)
            if (trainingImages != null) intent.putExtra("TrainingImages", trainingImages)
            // The duplicate flag is stored only when true; onCreate reads a missing flag as false.
            if (duplicated) intent.putExtra("duplicatedTraining", duplicated)
            return intent
        }
    }
}
