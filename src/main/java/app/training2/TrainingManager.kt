/*
 * Keeps the one training in progress: its in-memory state, and its id and phase stored in the
 * "DuringTraining" shared preferences. startTraining builds and saves a new Training. It then
 * opens the location, filtered location, motion and step writers, stores them with the training in
 * state, and marks the phase ActiveTraining. getTraining and getDetailTraining use state first;
 * when state is null they rebuild from the files of the stored id. discardTraining undoes this in
 * order: it clears state and phase, cancels the save reminder, deletes the files and clears the
 * id.
 */
package app.training2

import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.MockSettings
import app.lannetro.TrainingRepository
import app.notify.ReminderScheduler
import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training.log.LocationCsvWriter
import app.training.log.MotionCsvWriter
import app.training.log.StepCsvWriter
import com.google.firebase.Timestamp
import elrelio.Gait
import horse.schvung.equilab.BackgroundRestrictionHelper
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import movement.SegmentRecorder
import org.joda.time.DateTime
import training.Training
import training.TrainingSession
import time.Clock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TrainingManager {
    /**
     * The object itself, for callers that reach it as a singleton instance.
     */
    val instance: TrainingManager
        get() = this


    /**
     * Holds the running training and its writers. Null means nothing is held in memory, and the
     * getters then read from the stored id and files instead.
     */
    var state: TrainingManager.TrainingState? = null
    /**
     * Set to true first thing in startTraining; isStarting exposes it read-only.
     */
    var starting = false
    val isStarting get() = starting

    // Property forms of the getters below, for the callers that read them as properties
    @get:JvmName("training") val training: Training? get() = getTraining()
    @get:JvmName("trainingId") val trainingId: String? get() = getTrainingId()
    @get:JvmName("trainingAge") val trainingAge: Long get() = getTrainingAge()
    @get:JvmName("trainingIndex") val trainingIndex: Int get() = getTrainingIndex()
    @get:JvmName("detailTraining") val detailTraining: TrainingSession? get() = getDetailTraining()

    /**
     * Mutable per-training record. The timing, speed, gait and live tracking values start at zero,
     * null or false and are vars that callers can update. The training, session and four writers
     * are fixed when startTraining builds it.
     */
    data class TrainingState(
        var trainingTemp: Training,
        var detailTrainingTemp: TrainingSession,
        var timeForAccelerometer: Double? = null,
        var timeForLoc: Double? = null,
        var lastAccTime: Double? = null,
        var totalMotionStopTime: Double = 0.0,
        var screenClosedOrOpened: Int = 0,
        var totalSensorStopTime: Long = 0,
        val locationWriter: LocationCsvWriter,
        val filteredLocationWriter: LocationCsvWriter,
        val motionWriter: MotionCsvWriter,
        val stepWriter: StepCsvWriter,
        var tempDistance: Float,
        var liveTrackingEnabled: Boolean?,
        var lastSpeed: Float = 0f,
        var lastSentLiveLocationCount: Int = 0,
        var lastSentLiveLocationTime: Double = 0.0,
        var lastSentLiveLocationGaitCount: Int = 0,
        var lastGait: Gait? = null,
        var hasSentLiveTrackingUpdate: Boolean = false,
        var gaitList: Map<*,*> = mapOf<Any,Any>(),
        val noMovementDetector : SegmentRecorder = if(MockSettings.instance.mockEnabled) {
            // With mock settings on, the recorder gets makeMovementKeepingAwake false and
            // 10-second segments; otherwise its defaults apply.
            SegmentRecorder(makeMovementKeepingAwake = false, segmentSizeSeconds = 10)
        } else {
            SegmentRecorder()
        },
        var isPaused: Boolean = false,
    )

    // Read from the preferences; the last value set is also kept in memory
    var phase: TrainingPhase = TrainingPhase.Unknown
        get() {
            // The getter reads the stored name each time, so the value persists across process
            // restarts. commit writes synchronously, so a read straight after a set sees the new
            // value. valueOf throws if the stored string is not a constant name.
            val sharedPref = App.appContext.getSharedPreferences(
                "DuringTraining", MODE_PRIVATE)
            val phaseAsString = sharedPref.getString("TrainingPhase", TrainingPhase.Unknown.name)
            return TrainingPhase.valueOf(phaseAsString!!)
        }
        set(value) {
            val sharedPref = App.appContext.getSharedPreferences(
                "DuringTraining", MODE_PRIVATE)
            sharedPref.edit().putString("TrainingPhase", value.name).commit()
            field = value
        }

    fun getTrainingIndex(): Int {
        // The index is kept in the batteryLevel preference; startTraining stores the device
        // battery level here when a training begins.
        return AppPrefs.instance.batteryLevel
    }

    fun setTrainingIndex(index: Int) {
        AppPrefs.instance.batteryLevel = index
    }

    /**
     * A pending shared live tracking id is used only once. It is cleared before it is returned, so
     * the next call makes a fresh id with Training.newId unless another shared id has been stored.
     */
    fun getOrCreateTrainingId(): String {
        val newSharedId = AppPrefs.instance.sharedLiveTrackingTrainingId
        if (newSharedId != null) {
            AppPrefs.instance.sharedLiveTrackingTrainingId = null
            return newSharedId
        }
        return Training.newId()
    }

    fun getTrainingId(): String? {
        val sharedPref = App.appContext.getSharedPreferences(
            "DuringTraining", MODE_PRIVATE)
        // Null when no id has been stored, or after discardTraining has cleared it.
        return sharedPref.getString("trainingId", null)
    }

    fun setTrainingId(trainingId: String?) {
        val sharedPref = App.appContext.getSharedPreferences(
            "DuringTraining", MODE_PRIVATE)
        sharedPref.edit().putString("trainingId", trainingId).commit()
    }

    fun getTraining(): Training? {
        val trainingId = getTrainingId()
        // Lookup order is the training in state, then the parsed Training file for the stored id.
        // A stored id whose file does not exist gives null.
        return state?.let { it.trainingTemp } ?: run {

            if (trainingId != null) {
                val fileManager = TrainingFilesManager(context = App.appContext)
                val trainingFile = fileManager.getFile(type = TrainingFileType.Training, trainingId = trainingId)
                if (trainingFile.exists()) {
                    TrainingFileParser().parseTrainingFile(file = trainingFile)
                } else {
                    null
                }
            } else {
                // With no stored id, the call is reported as a non-fatal error and an empty
                // Training is returned rather than null.
                CrashReporter.log("TrainingID: "+trainingId)
                CrashReporter.recordNonFatal(Throwable("TrainingId was null and training was called"))
                Training()
            }
        }
    }

    fun getTrainingAge(): Long {
        // Uses the date of whatever getTraining returns, so it follows the same state-then-file
        // lookup.
        return Clock.ageOf(DateTime(getTraining()?.date?.toDate()))
    }

    fun getDetailTraining(): TrainingSession? {
        // State comes first. Otherwise, with a stored id, the session is rebuilt from the steps
        // file and the filtered location file, not the raw location file. With no id the result is
        // null.
        return state?.detailTrainingTemp ?: run {
            val trainingId = getTrainingId() ?: return null
            val fileManager = TrainingFilesManager(context = App.appContext)
            val stepsFile =
                fileManager.getFile(type = TrainingFileType.Steps, trainingId = trainingId)
            val locationFile = fileManager.getFile(
                type = TrainingFileType.LocationFiltered,
                trainingId = trainingId
            )
            TrainingFileParser().parseDetailedTraining(
                fileSteps = stepsFile,
                fileLocationsFiltered = locationFile,
                trainingId = trainingId
            )
        }
    }

    fun discardTraining () {
        // Clearing state first makes the getters fall back to the files, which are deleted below.
        TrainingManager.state = null
        phase = TrainingPhase.Unknown
        ReminderScheduler().cancelSaveTrainingReminder()
        // A missing id is reported but does not stop the discard; only the file deletion is
        // skipped.
        val id = getTrainingId()?.let { it } ?: run {
            CrashReporter.recordNonFatal(Throwable("Training id is null when discarding training"))
            null
        }
        if(id != null) {
            TrainingRepository().deleteTrainingFiles(trainingId = id)
        }
        // The id is cleared last because the file deletion above needs it.
        TrainingManager.setTrainingId(null)

    }

    fun startTraining(horse: String?,
                      trainingTypes: HashMap<String, Boolean>?,
                      calendarItem: String?,
                      liveTrackingEnabled: Boolean?,
                      writtenText: String?,
                      calendarRecurringId: String?,
                      trailId: String?,
    ) {
        starting = true

        val training: Training = Training()
        // The id is written to preferences at setTrainingId below, before the training is saved.
        // From then on getTrainingId returns the new training's id.
        val id = getOrCreateTrainingId()
        val bundle = Bundle()
        bundle.putString("trainingId", id)
        val setting = LanneTroSetting.getSavedSetting()
        // The saved LanneTro setting is attached to the analytics bundle only when audio feedback
        // is on.
        if (setting.audioFeedback) {
            bundle.putBundle("LanneTroSetting", setting.toBundle())
        }

        AnalyticsEvent.trackingStarted.log(bundle)

        CrashReporter.log("Training created with id: $id")

        setTrainingId(id)
        // The !! throws if there is no current user. That happens after the id is stored but
        // before anything is saved or state is set.
        training.user = AppUtils.getCurrentUserId()!!
        training.id = id
        training.horse = horse
        training.writtenText = writtenText
        training.calendarRecurringId = calendarRecurringId

        val date = Timestamp(Date(Calendar.getInstance().timeInMillis))
        training.date = date

        // A date later than Timestamp.now, read a moment afterwards, is only reported with both
        // values; the training still starts.
        if(date.compareTo(Timestamp.now()) > 0) {
            CrashReporter.recordNonFatal(
                Throwable("Training date in future"),
                extraInfo = mapOf(
                    "date" to date,
                    "Current date from calendar" to Calendar.getInstance().time
                )
            )
        }

        if (trainingTypes != null) {
            training.trainingTypes = trainingTypes
        }

        training.calendarItem = calendarItem
        training.wasLiveTracking = AppUtils.isSettingEnabled()
        training.trailId = trailId

        // The Training record is saved before the writers and state exist.
        TrainingRepository().saveToDatabase(training)

        val detailTraining = TrainingSession().apply {
            this.id = id
        }

        // There is one writer per data file, all keyed by the same id; includeAxes follows
        // AppUtils.isEnabled.
        val motionWriter = MotionCsvWriter(trainingId = id, includeAxes = AppUtils.isEnabled(), context = App.appContext)
        val locationWriter = LocationCsvWriter(trainingId = id, type = TrainingFileType.Location, context = App.appContext)
        val filteredLocationWriter = LocationCsvWriter(trainingId = id, type = TrainingFileType.LocationFiltered, context = App.appContext)
        val stepWriter = StepCsvWriter(trainingId = id, context = App.appContext)


        TrainingManager.state = TrainingManager.TrainingState(detailTrainingTemp = detailTraining,
            trainingTemp = training,
            locationWriter = locationWriter,
            filteredLocationWriter = filteredLocationWriter,
            motionWriter = motionWriter,
            stepWriter = stepWriter,
            tempDistance = 0f,
            liveTrackingEnabled = liveTrackingEnabled
        )

        // The phase changes only after state is set, so in this process ActiveTraining is seen
        // together with a filled state.
        phase = TrainingPhase.ActiveTraining

        setTrainingIndex(AppUtils.getBatteryLevel(App.appContext))

        // A key that TrainingType.getWithKey does not know adds a null entry, so the list keeps
        // one entry per key. For example, keys a and b with only a known give [eventName of a,
        // null].
        var trainingTypeEventNames = ArrayList<String?>()
        if (trainingTypes != null) {
            for (key in trainingTypes.keys) {
                trainingTypeEventNames.add(
                    TrainingType.getWithKey(key)
                        ?.eventName
                )
            }
        }
        // safety_alarm_enabled is true only when the setting is on and no-movement notifications
        // are enabled.
        SegmentAnalyticsEvent.TrackingStarted.trackEvent(mapOf(
            "horse_id" to horse,
            "training_type" to trainingTypeEventNames,
            "safety_tracking" to AppUtils.isSettingEnabled(),
            "audio_stats" to setting.audioFeedback,
            "training_id" to id,
            "safety_alarm_enabled" to (AppUtils.isSettingEnabled() && AppPrefs.instance.noMovementNotificationEnabled),
            "trail_id" to trailId,
            "battery_settings" to BackgroundRestrictionHelper.getBatteryStatus(),
            "is_background_restricted" to BackgroundRestrictionHelper.isAppBackgroundRestricted(),
            )
        )

        // The cutoff is parsed with Locale.US so the pattern reads the same on every device. An
        // earlier date is reported with debug info and left unchanged.
        if(training.date.toDate().before(SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("01/01/2000"))) {
            CrashReporter.recordNonFatal(
                exception = Throwable("Training with extremely incorrect date on tracking started"),
                extraInfo = AppUtils.buildDateDebugInfo(training)
            )
        }



    }

    /**
     * Stored by name through phase, so renaming a constant makes values already stored fail in
     * valueOf.
     */
    enum class TrainingPhase {
        Unknown, ActiveTraining, AfterTraining, SavedTraining;

        /**
         * True while a training is running, or finished but not yet saved; Unknown and
         * SavedTraining give false.
         */
        fun isNotSaved(): Boolean {
            return (this == TrainingPhase.ActiveTraining) || (this == TrainingPhase.AfterTraining)
        }
    }
}
