/*
 * Holds one riding training as a mutable record that is stored in Firestore and can also be
 * written to and read from a JSON string with kotlinx.serialization. Per-gait statistics live in
 * separate GaitStats objects, while the start date, the trims and the pause list together define
 * the training's real time window. trainingStartedAt, trainingEndedAt and pausesBetween build that
 * window, pausedTimeBetweenTrims sums the pauses inside it, and originalTotalTime adds those
 * pauses and the trimmed seconds back onto the recorded time. Members marked @Exclude are kept out
 * of Firestore's field mapping, and the companion object supplies document references, new ids and
 * the string round trip.
 */
package training

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.PropertyName
import elrelio.Gait
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.round
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import org.joda.time.DateTime
import training.GaitData as GaitStats
import training.WeatherData as Weather

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("horse.schvung.shared_library.models.Training")
data class Training(
    var id: String = "",
    var _info: TrainingInfo? = null,
    var writtenText: String? = null,
    @get:PropertyName("isWearableTraining")
    var isWearableTraining: Boolean? = null,
    var ground: String? = null,
    var feedPost: String? = null,
    var calendarRecurringId: String? = null,
    var detailedTrainingId: String? = null,
    @kotlinx.serialization.Serializable(with = Training.TimestampSerializer::class)
    var date: Timestamp = Timestamp.now(),
    var user: String? = null,
    var horse: String? = null,
    @get:PropertyName("isManualTraining")
    var isManualTraining: Boolean? = null,
    var horsePerformance: Int? = null,
    var riderPerformance: Int? = null,
    var horseEnergyMj: Double? = null,
    var riderEnergy: Double? = null,
    var hasTrainingFiles: Boolean? = true,
    var wasLiveTracking: Boolean? = null,
    var gpsQuality: Int? = null,
    var locationAccuracyAverage: Int? = null,
    var calendarItem: String? = null,
    var trailId: String? = null,
    var trainingTypes: HashMap<String, Boolean>? = HashMap(),
    var transitionData: HashMap<String, HashMap<String, Int>> = HashMap(),
    var gaitChanges: MutableList<GaitChange> = ArrayList(),
    var turns: Turns = Turns(),
    var total: GaitStats = GaitStats(),
    var walk: GaitStats = GaitStats(),
    var trot: GaitStats = GaitStats(),
    var canter: GaitStats = GaitStats(),
    var unknown: GaitStats = GaitStats(),
    var stand: GaitStats = GaitStats(),
    var jumps: GaitStats = GaitStats(),
    var tolt: GaitStats = GaitStats(),
    var totalNew: GaitStats = GaitStats(),
    var walkNew: GaitStats = GaitStats(),
    var trotNew: GaitStats = GaitStats(),
    var canterNew: GaitStats = GaitStats(),
    var unknownNew: GaitStats = GaitStats(),
    var standNew: GaitStats = GaitStats(),
    var jumpsNew: GaitStats = GaitStats(),
    var toltNew: GaitStats = GaitStats(),
    var _error: MutableMap<String, Boolean> = HashMap(),
    var privacy: String? = null,
    var images: Map<String, Boolean> = HashMap(),
    var videos: Map<String, VideoType> = HashMap(),
    var weather: Weather? = null,
    var trimmedSecondsStart: Int = 0,
    var trimmedSecondsEnd: Int = 0,
    var duplicatedFrom: String? = null,
    var pauses: MutableList<TrainingPause>? = ArrayList(),
    var city: String? = null,
    var county: String? = null,
    var state: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var noMovements: List<NoMovement> = ArrayList()
) {

    // Adds up duration() of every pause that lies completely inside the window from
    // trainingStartedAt to trainingEndedAt. It is recomputed on each read because it depends on
    // date, trims, total.time and pauses. Pauses that only overlap an edge of the window are not
    // counted.
    @get:Exclude
    private val pausedTimeBetweenTrims get() = run {
        var paused = 0.0

        trainingStartedAt().toDate().let { startedAt ->
            trainingEndedAt().toDate().let { endedAt ->
                pausesBetween(
                    startedAt,
                    endedAt
                )
            }
        }.forEach { paused += it.duration() }

        paused
    }

    // Starts from the trimmed start plus total.time rounded to whole seconds, then stretches the
    // end for each pause that falls inside the training. Pause times are epoch seconds, which is
    // why the Date milliseconds are divided by 1000.
    @Exclude
    private fun trainingEndedAt(): DateTime {
        var end = trainingStartedAt().plusSeconds(round(total.time).toInt())

        pauses?.let {
            val trainingStartedAtSeconds =
                trainingStartedAt().toDate().time / 1000.0

            // Pauses that fall inside the training push its end back
            for (pause in it) {
                // The end is re-read on every pass, so a pause that stretched the end lets later
                // pauses in list order qualify. For example, with start 1000, total.time 600 and a
                // pause 1200–1300 whose duration() is 100, the check is 1300 < 1600 + 100, so the
                // end moves to 1700.
                val trainingEndedAtSeconds: Double =
                    end.toDate().time / 1000.0
                val pauseDuration: Double = pause.duration()
                val pauseStartedAt: Double = pause.startedAt ?: continue
                val pauseEndedAt: Double = pause.endedAt ?: continue

                if (trainingStartedAtSeconds < pauseStartedAt && pauseEndedAt < trainingEndedAtSeconds + pauseDuration) {
                    // toInt truncates, so a 99.9-second pause extends the end by 99 seconds.
                    end = end.plusSeconds(pauseDuration.toInt())
                }
            }
        }

        return end
    }

    @Exclude
    private fun trainingStartedAt(): DateTime = run {
        val date = this@Training.date.toDate()
        DateTime(date).plusSeconds(trimmedSecondsStart)
    }

    @get:Exclude
    val isDriving: Boolean get() = run {
        val cathegories = trainingTypes

        when (cathegories) {
            null -> false
            else -> cathegories.containsKey("-KgsjZPzi754NLdGfZ4y")
        }
    }

    @Exclude
    fun gaitData(gait: Gait): GaitStats {
        return when (gait) {
            Gait.WALK -> walk
            Gait.TROT -> trot
            Gait.CANTER -> canter
            Gait.TOLT -> tolt
            else -> GaitStats()
        }
    }

    @Exclude
    fun getLastTrimmableMoment(moment: Double): Double {
        var okMoment = moment
        pauses?.let {
            val trainingStartTime: Double = date.toDate().time / 1000.0

            for (pause in it.reversed()) {
                val pauseStartTime: Double = pause.startedAt ?: continue
                val pauseEndTime: Double = pause.endedAt ?: continue

                val adjustedPauseStartTime = pauseStartTime - trainingStartTime
                val adjustedPauseEndTime = pauseEndTime - trainingStartTime
                if (adjustedPauseEndTime >= okMoment && okMoment >= adjustedPauseStartTime) {
                    okMoment = max(adjustedPauseStartTime - 1, 0.0)
                    break
                }
            }
        }
        return okMoment
    }

    @Exclude
    fun getNextTrimmableMoment(moment: Double): Double {
        pauses?.let {
            val trainingStartTime: Double = date.toDate().time / 1000.0

            for (pause in it) {
                val pauseStartTime: Double = pause.startedAt ?: continue
                val pauseEndTime: Double = pause.endedAt ?: continue
                val adjustedPauseStartTime = pauseStartTime - trainingStartTime
                val adjustedPauseEndTime = pauseEndTime - trainingStartTime

                if (adjustedPauseEndTime >= moment && moment >= adjustedPauseStartTime) {
                    return adjustedPauseEndTime + 1
                }
            }
        }
        return moment
    }

    // Compares every constructor property, including the nested stats objects by their own equals,
    // in the same set that hashCode combines. This keeps equal objects hashing the same.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Training) return false

        // Nullable doubles are compared as objects, so NaN equals NaN
        if (id != other.id) return false
        if (_info != other._info) return false
        if (writtenText != other.writtenText) return false
        if (isWearableTraining != other.isWearableTraining) return false
        if (ground != other.ground) return false
        if (feedPost != other.feedPost) return false
        if (calendarRecurringId != other.calendarRecurringId) return false
        if (detailedTrainingId != other.detailedTrainingId) return false
        if (date != other.date) return false
        if (user != other.user) return false
        if (horse != other.horse) return false
        if (isManualTraining != other.isManualTraining) return false
        if (horsePerformance != other.horsePerformance) return false
        if (riderPerformance != other.riderPerformance) return false
        if (horseEnergyMj as Any? != other.horseEnergyMj) return false
        if (riderEnergy as Any? != other.riderEnergy) return false
        if (hasTrainingFiles != other.hasTrainingFiles) return false
        if (wasLiveTracking != other.wasLiveTracking) return false
        if (gpsQuality != other.gpsQuality) return false
        if (locationAccuracyAverage != other.locationAccuracyAverage) return false
        if (calendarItem != other.calendarItem) return false
        if (trailId != other.trailId) return false
        if (trainingTypes != other.trainingTypes) return false
        if (transitionData != other.transitionData) return false
        if (gaitChanges != other.gaitChanges) return false
        if (turns != other.turns) return false
        if (total != other.total) return false
        if (walk != other.walk) return false
        if (trot != other.trot) return false
        if (canter != other.canter) return false
        if (unknown != other.unknown) return false
        if (stand != other.stand) return false
        if (jumps != other.jumps) return false
        if (tolt != other.tolt) return false
        if (totalNew != other.totalNew) return false
        if (walkNew != other.walkNew) return false
        if (trotNew != other.trotNew) return false
        if (canterNew != other.canterNew) return false
        if (unknownNew != other.unknownNew) return false
        if (standNew != other.standNew) return false
        if (jumpsNew != other.jumpsNew) return false
        if (toltNew != other.toltNew) return false
        if (_error != other._error) return false
        if (privacy != other.privacy) return false
        if (images != other.images) return false
        if (videos != other.videos) return false
        if (weather != other.weather) return false
        if (trimmedSecondsStart != other.trimmedSecondsStart) return false
        if (trimmedSecondsEnd != other.trimmedSecondsEnd) return false
        if (duplicatedFrom != other.duplicatedFrom) return false
        if (pauses != other.pauses) return false
        if (city != other.city) return false
        if (county != other.county) return false
        if (state != other.state) return false
        if (latitude as Any? != other.latitude) return false
        if (longitude as Any? != other.longitude) return false
        if (noMovements != other.noMovements) return false

        return true
    }

    // Uses the usual 31-times accumulation over the same properties as equals, with 0 for nulls.
    // Boxed Double hashes follow the same NaN rule as the boxed comparisons in equals.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (_info?.hashCode() ?: 0)
        result = 31 * result + (writtenText?.hashCode() ?: 0)
        result = 31 * result + (isWearableTraining?.hashCode() ?: 0)
        result = 31 * result + (ground?.hashCode() ?: 0)
        result = 31 * result + (feedPost?.hashCode() ?: 0)
        result = 31 * result + (calendarRecurringId?.hashCode() ?: 0)
        result = 31 * result + (detailedTrainingId?.hashCode() ?: 0)
        result = 31 * result + date.hashCode()
        result = 31 * result + (user?.hashCode() ?: 0)
        result = 31 * result + (horse?.hashCode() ?: 0)
        result = 31 * result + (isManualTraining?.hashCode() ?: 0)
        result = 31 * result + (horsePerformance?.hashCode() ?: 0)
        result = 31 * result + (riderPerformance?.hashCode() ?: 0)
        result = 31 * result + (horseEnergyMj?.hashCode() ?: 0)
        result = 31 * result + (riderEnergy?.hashCode() ?: 0)
        result = 31 * result + (hasTrainingFiles?.hashCode() ?: 0)
        result = 31 * result + (wasLiveTracking?.hashCode() ?: 0)
        result = 31 * result + (gpsQuality?.hashCode() ?: 0)
        result = 31 * result + (locationAccuracyAverage?.hashCode() ?: 0)
        result = 31 * result + (calendarItem?.hashCode() ?: 0)
        result = 31 * result + (trailId?.hashCode() ?: 0)
        result = 31 * result + (trainingTypes?.hashCode() ?: 0)
        result = 31 * result + transitionData.hashCode()
        result = 31 * result + gaitChanges.hashCode()
        result = 31 * result + turns.hashCode()
        result = 31 * result + total.hashCode()
        result = 31 * result + walk.hashCode()
        result = 31 * result + trot.hashCode()
        result = 31 * result + canter.hashCode()
        result = 31 * result + unknown.hashCode()
        result = 31 * result + stand.hashCode()
        result = 31 * result + jumps.hashCode()
        result = 31 * result + tolt.hashCode()
        result = 31 * result + totalNew.hashCode()
        result = 31 * result + walkNew.hashCode()
        result = 31 * result + trotNew.hashCode()
        result = 31 * result + canterNew.hashCode()
        result = 31 * result + unknownNew.hashCode()
        result = 31 * result + standNew.hashCode()
        result = 31 * result + jumpsNew.hashCode()
        result = 31 * result + toltNew.hashCode()
        result = 31 * result + _error.hashCode()
        result = 31 * result + (privacy?.hashCode() ?: 0)
        result = 31 * result + images.hashCode()
        result = 31 * result + videos.hashCode()
        result = 31 * result + (weather?.hashCode() ?: 0)
        result = 31 * result + trimmedSecondsStart.hashCode()
        result = 31 * result + trimmedSecondsEnd.hashCode()
        result = 31 * result + (duplicatedFrom?.hashCode() ?: 0)
        result = 31 * result + (pauses?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + (county?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + noMovements.hashCode()
        return result
    }

    @Exclude
    fun isManualTraining() : Boolean = run { isManualTraining ?: false }

    @Exclude
    fun totalPausedTime() : Double {
        var time : Double = 0.0

        pauses?.let {
            for (pause in it) {
                val end = pause.endedAt ?: continue
                val start = pause.startedAt ?: continue

                time += end - start
            }
        }

        return time
    }

    @Exclude
    fun originalTotalTime(): Double = run {
        val remainingTrimmedZones: Double = (trimmedSecondsStart + trimmedSecondsEnd).toDouble()
        val pausedTimeBetweenTrims: Double = pausedTimeBetweenTrims
        total.time + pausedTimeBetweenTrims + remainingTrimmedZones
    }

    // Fills in a training entered by hand: only gait times are kept, the other gait stats are reset
    @Exclude
    fun manualTraining(
        track_total_id: String,
        date: Date,
        written_text: String,
        ground: String?,
        totalTime: Double,
        totalDistance: Double,
        totalPace: Double,
        walkTime: Double,
        canterTime: Double,
        trotTime: Double,
        toltTime: Double,
        user: String,
        horse: String?,
        calendarRecurringId: String?,
        images: Map<String, Boolean>
    ) {
        // Mutates the existing GaitStats objects in place, so anything else holding those objects
        // sees the new values. jumps and all the *New stats are left as they were.
        id = track_total_id
        this.date = Timestamp(date)
        writtenText = written_text
        this.calendarRecurringId = calendarRecurringId
        this.ground = ground
        this.user = user
        this.horse = horse
        this.images = images
        total.time = totalTime
        total.distance = totalDistance
        total.pace = totalPace
        isManualTraining = true
        // Only the counter of total is reset; its beat and stride keep their old values.
        total.counter = 0
        walk.time = walkTime
        walk.distance = 0.0
        walk.pace = 0.0
        walk.beat = 0.0
        walk.stride = 0.0
        walk.counter = 0
        trot.time = trotTime
        trot.distance = 0.0
        trot.pace = 0.0
        trot.beat = 0.0
        trot.stride = 0.0
        trot.counter = 0
        canter.time = canterTime
        canter.distance = 0.0
        canter.pace = 0.0
        canter.beat = 0.0
        canter.stride = 0.0
        canter.counter = 0
        tolt.time = toltTime
        tolt.distance = 0.0
        tolt.pace = 0.0
        tolt.beat = 0.0
        tolt.stride = 0.0
        tolt.counter = 0
        unknown.time = 0.0
        unknown.distance = 0.0
        unknown.pace = 0.0
        unknown.beat = 0.0
        unknown.stride = 0.0
        unknown.counter = 0
        stand.time = 0.0
        stand.distance = 0.0
        stand.pace = 0.0
        stand.beat = 0.0
        stand.stride = 0.0
        stand.counter = 0
        // Energies are set to 0.0 rather than null, so they read as known zero values.
        horseEnergyMj = 0.0
        riderEnergy = 0.0
    }

    @Exclude
    fun setManualGaits(walkTime: Double, canterTime: Double, trotTime: Double, toltTime: Double): Unit {
        walk = GaitStats().apply { time = walkTime }
        canter = GaitStats().apply { time = canterTime }
        trot = GaitStats().apply { time = trotTime }
        tolt = GaitStats().apply { time = toltTime }
        unknown = GaitStats()
        stand = GaitStats()
    }

    @Exclude
    fun toSerializedString(): String {
        var serializedString = ""

        try {
            val json = Json { ignoreUnknownKeys = true }
            serializedString = json.encodeToString(this)
        } catch (e: Exception) {

        }

        return serializedString
    }

    // Lists every constructor property in declaration order, matching the data-class style.
    override fun toString() =
        "Training(id=$id, _info=$_info, writtenText=$writtenText, isWearableTraining=$isWearableTraining, ground=$ground, feedPost=$feedPost, calendarRecurringId=$calendarRecurringId, detailedTrainingId=$detailedTrainingId, date=$date, user=$user, horse=$horse, isManualTraining=$isManualTraining, horsePerformance=$horsePerformance, riderPerformance=$riderPerformance, horseEnergyMj=$horseEnergyMj, riderEnergy=$riderEnergy, hasTrainingFiles=$hasTrainingFiles, wasLiveTracking=$wasLiveTracking, gpsQuality=$gpsQuality, locationAccuracyAverage=$locationAccuracyAverage, calendarItem=$calendarItem, trailId=$trailId, trainingTypes=$trainingTypes, transitionData=$transitionData, gaitChanges=$gaitChanges, turns=$turns, total=$total, walk=$walk, trot=$trot, canter=$canter, unknown=$unknown, stand=$stand, jumps=$jumps, tolt=$tolt, totalNew=$totalNew, walkNew=$walkNew, trotNew=$trotNew, canterNew=$canterNew, unknownNew=$unknownNew, standNew=$standNew, jumpsNew=$jumpsNew, toltNew=$toltNew, _error=$_error, privacy=$privacy, images=$images, videos=$videos, weather=$weather, trimmedSecondsStart=$trimmedSecondsStart, trimmedSecondsEnd=$trimmedSecondsEnd, duplicatedFrom=$duplicatedFrom, pauses=$pauses, city=$city, county=$county, state=$state, latitude=$latitude, longitude=$longitude, noMovements=$noMovements)"

    @Exclude
    fun pausesBetween(from : Date, to : Date) : List<TrainingPause> {
        val myPauses = this.pauses ?: return emptyList()

        var result = ArrayList<TrainingPause>()

        for (pause in myPauses) {
            val start = pause.startedAt ?: continue
            val end = pause.endedAt ?: continue

            if (from.time <= 1000 * start && 1000 * end <= to.time) {
                result.add(pause)
            }
        }

        return result
    }

    companion object {
        /**
         * Builds a reference into the "trainings" collection. Creating the reference does not read
         * or write the document.
         */
        @JvmStatic
        fun documentRef(id : String
        ) : DocumentReference {
            val db = FirebaseFirestore.getInstance()
            return db.collection("trainings").document(id)
        }

        /**
         * Firestore generates the auto-id on the client from an unsaved document reference, so no
         * document is created by this call.
         */
        fun newId(): String {
            return FirebaseFirestore.getInstance()
                .collection("trainings")
                .document()
                .id
        }

        /**
         * A numeric id yields its Long value as text, so "007" becomes "7". Any id that is not a
         * valid Long yields the text "null".
         */
        fun trainingIdToCalendarItemId(trainingId: String): String {
            val trainingDateSeconds = trainingId.toLongOrNull()
            return "$trainingDateSeconds"
        }

        /**
         * Unknown JSON keys are ignored. Any decoding failure returns a default Training with an
         * empty id and the current time as its date, so callers cannot tell a failure apart from
         * an empty record by exception.
         */
        fun fromSerializedString(serializedString: String): Training {
            return try {
                val json = Json { ignoreUnknownKeys = true }
                json.decodeFromString<Training>(serializedString)
            } catch (e: Exception) {
                Training()
            }
        }
    }

    // Stores Timestamps as strings in a day/month/year pattern with milliseconds. Parsing and
    // formatting use the device's default time zone, and precision beyond milliseconds is lost on
    // the round trip.
    object TimestampSerializer : KSerializer<Timestamp> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Timestamp", PrimitiveKind.STRING)

        /**
         * A single formatter instance is shared by every serialize and deserialize call.
         */
        private val df: DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")

        override fun deserialize(decoder: Decoder): Timestamp {
            // A string that does not match the pattern throws a ParseException.
            // fromSerializedString catches it and falls back to a default Training.
            return Timestamp(df.parse(decoder.decodeString()))
        }

        override fun serialize(encoder: Encoder, value: Timestamp) {
            encoder.encodeString(df.format(value.toDate()))
        }
    }

}
