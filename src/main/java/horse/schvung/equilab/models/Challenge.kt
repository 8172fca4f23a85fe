/*
 * Models a challenge as typed fields backed by a raw key-value map, from which the start, end and
 * goals are read on every access. Either constructor fills that map, from a stored document map or
 * from ChallengeMetadata. The setters for goal, progress and timestamps write through to the map.
 * Which key names are read depends on whether minimumVersionCode holds an android entry. Progress
 * is converted according to the challenge type, and companion helpers build Firestore references
 * and turn stored values into dates.
 */
package horse.schvung.equilab.models

import app.lannetro.CrashReporter
import app.lannetro.format
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.models.enums.DistanceLongUnit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Challenge {
    var id: String = ""
    var type: String = ""
    /**
     * Reads startsAt under the new-format key or startAt otherwise; a missing or unparsable value
     * is reported as a non-fatal and yields null.
     */
    val startsAt: Timestamp?
        get() {
            val usesNewFormat = isNewFormat()
            val key = if (usesNewFormat) "startsAt" else "startAt"
            val date = valueToDate(encodedChallenge[key])
                ?: run {
                    CrashReporter.recordNonFatal(
                        Throwable("Could not parse challenge startsAt value"),
                        mutableMapOf("challengeId" to id),
                    )
                    return null
                }
            return Timestamp(date)
        }
    val endsAt: Timestamp?
        get() {
            val usesNewFormat = isNewFormat()
            // Same key choice as startsAt: endsAt for new-format challenges, endAt for older ones.
            val key = if (usesNewFormat) "endsAt" else "endAt"
            val date = valueToDate(encodedChallenge[key]) ?: run {
                CrashReporter.recordNonFatal(
                    Throwable("Could not parse challenge endsAt value"),
                    mutableMapOf("challengeId" to id),
                )
                return null
            }
            return Timestamp(date)
        }
    var goal: Double = 0.0
        set(value) {
            field = value
            encodedChallenge["goal"] = value
        }

    var countedTrainingIds: MutableMap<String, Double> = mutableMapOf()
        set(value) {
            field = value
            encodedChallenge["countedTrainingIds"] = value
        }

    var DEPRECATED_progress: Double = 0.0
        set(value) {
            field = value
            encodedChallenge["progress"] = value
        }

    /**
     * Assigning null updates only the field and leaves any earlier completedAt entry in the map.
     */
    var completedAt: Timestamp? = null
        set(value) {
            field = value
            value?.let {
                encodedChallenge["completedAt"] = it.toDate()
            }
        }

    var seenCelebrationScreenAt: Timestamp? = null
        set(value) {
            field = value
            value?.let {
                encodedChallenge["seenCelebrationScreenAt"] = it.toDate()
            }
        }

    /**
     * Raw data read by startsAt, endsAt, goals and the format check; the map constructor replaces
     * it with the passed map.
     */
    private var encodedChallenge = mutableMapOf<String, Any>()
    var isPremium: Boolean? = null

    constructor(data: Map<String, Any>) {
        // The setters used below run before encodedChallenge is replaced by data, so their
        // write-through goes to the map that is then dropped, while the values remain in data
        // itself.
        data["id"]?.let { if (it is String) id = it }
        data["type"]?.let { if (it is String) type = it }
        data["goal"]?.let { (it as? Double)?.let { goal = it } }
        data["countedTrainingIds"]?.let { (it as? MutableMap<String, Double>)?.let { countedTrainingIds = it } }
        data["progress"]?.let { (it as? Double)?.let { DEPRECATED_progress = it } }
        data["completedAt"]?.let { valueToDate(it)?.let { d -> completedAt = Timestamp(d) } }
        data["seenCelebrationScreenAt"]?.let { valueToDate(it)?.let { d -> seenCelebrationScreenAt = Timestamp(d) } }
        data["isPremium"]?.let { if (it is Boolean) isPremium = it }
        encodedChallenge = data as MutableMap<String, Any>

        // A Timestamp under either key is stored as a Date under both startsAt and startAt, so the
        // getter finds it in either format; the string fallback is checked only under startsAt and
        // stored under that key alone.
        val passedStartsAt = data["startsAt"] as? Timestamp ?: data["startAt"] as? Timestamp
        if (passedStartsAt != null) {
            encodedChallenge["startsAt"] = passedStartsAt.toDate()
            encodedChallenge["startAt"] = passedStartsAt.toDate()
        } else {
            data["startsAt"]?.let { dateStr ->
                (dateStr as? String)?.let {
                    // The pattern expects milliseconds and a literal Z and reads the time as UTC;
                    // a string in another shape makes parse throw.
                    val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it)
                    if (parsedDate != null) {
                        encodedChallenge["startsAt"] = parsedDate
                    }
                }
            }
        }

        val passedEndsAt = data["endsAt"] as? Timestamp ?: data["endAt"] as? Timestamp
        if (passedEndsAt != null) {
            encodedChallenge["endsAt"] = passedEndsAt.toDate()
            encodedChallenge["endAt"] = passedEndsAt.toDate()
        } else {
            data["endsAt"]?.let { dateStr ->
                (dateStr as? String)?.let {
                    val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it)
                    if (parsedDate != null) {
                        encodedChallenge["endsAt"] = parsedDate
                    }
                }
            }
        }
    }

    /**
     * Only startsAt and endsAt are stored, never startAt or endAt, so the getters find them only
     * when minimumVersionCode has an android entry; that same check decides whether goals reads
     * "goals".
     */
    constructor(metadata: ChallengeMetadata) {
        id = metadata.id
        type = metadata.type

        val passedStartsAt = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(metadata.startsAt)

        if (passedStartsAt != null) {
            encodedChallenge["startsAt"] = passedStartsAt
        }

        val passedEndsAt = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(metadata.endsAt)

        if (passedEndsAt != null) {
            encodedChallenge["endsAt"] = passedEndsAt
        }

        encodedChallenge["goals"] = metadata.goals
        encodedChallenge["minimumVersionCode"] = metadata.minimumVersionCode
    }

    // Challenges that carry an Android minimum version code use the newer key names
    private fun isNewFormat(): Boolean {
        // The cast is unchecked, so the HashMap<String, Int> from ChallengeMetadata also passes; a
        // missing or non-map value means old format.
        return (encodedChallenge["minimumVersionCode"] as? Map<String, Any>)?.get("android") != null
    }

    fun getHasEnded(): Boolean? {
        // True once the current time is past endsAt, false before or exactly at it, and null when
        // endsAt can't be read.
        return this.endsAt?.toDate()?.let { Date().compareTo(it) > 0 }
    }

    val convertedProgress: Double get() {
        // The early return matters because reduce throws on an empty collection.
        if (this.countedTrainingIds.isEmpty()) {
            return 0.0
        }

        // training_count counts entries whatever their values; duration sums the values and
        // divides by 3600, so 1800 and 5400 give 2.0; distance converts the sum with the chosen
        // long unit and round-trips it through format(4); unknown types give 0.0.
        return when (this.type) {
            "training_count" -> this.countedTrainingIds.count().toDouble()
            "duration" -> this.countedTrainingIds.values.reduce { acc, d -> acc + d }.div(60.0 * 60.0)
            "distance" -> {
                val sum = this.countedTrainingIds.values.reduce { acc, d -> acc + d }
                (DistanceLongUnit.chosen().convert(sum)).format(4).toDouble()
            }
            else -> 0.0
        }
    }

    fun getConvertedDeprecatedProgress(): Double {
        // Same conversions as convertedProgress, applied to the single stored progress value, so
        // no empty check is needed.
        return when (type) {
            "training_count" -> DEPRECATED_progress
            "duration" -> DEPRECATED_progress.div(60.0 * 60.0)
            "distance" -> (DistanceLongUnit.chosen().convert(this.DEPRECATED_progress)).format(4).toDouble()
            else -> 0.0
        }
    }

    val goals: Map<String, Any> get() {
        // Older challenges keep this data under milestones; a missing or non-map value yields an
        // empty map, not null.
        return if (isNewFormat()) {
            encodedChallenge["goals"] as? Map<String, Any> ?: mapOf()
        } else {
            encodedChallenge["milestones"] as? Map<String, Any> ?: mapOf()
        }
    }

    val didStartBeforeOctober2023: Boolean get() {
        return this.startsAt?.let {
            // Parsed in the default time zone with no time part, so the cutoff is local midnight
            // at the start of that day.
            val oct2023Date = SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("10/01/2023")
            it.toDate().before(oct2023Date)
        } ?: run {
            CrashReporter.recordSevereNonFatal(
                exception = Throwable("startsAt is null"),
                extraInfo = mapOf("challengeId" to id),
            )
            return false
        }
    }

    companion object {
        /**
         * Builds challenges/{challengeId} in the default Firestore instance; riderDocumentRef
         * nests riders/{userId} beneath it.
         */
        fun documentRef(challengeId: String): DocumentReference {
            val db = FirebaseFirestore.getInstance()
            return db.collection("challenges").document(challengeId)
        }

        fun riderDocumentRef(challengeId: String, userId: String): DocumentReference {
            return documentRef(challengeId).collection("riders").document(userId)
        }

        /**
         * A trailing Z is rewritten as +0000 so the numeric-zone pattern accepts it; this
         * formatter uses the default locale, a non-matching string makes parse throw, and any
         * other type returns null.
         */
        fun valueToDate(value: Any?): Date? {
            (value as? Date)?.let { return it }
            (value as? Timestamp)?.let { return it.toDate() }
            (value as? String)?.let { return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(it.replace(Regex("Z$"), "+0000")) }
            return null
        }
    }
}
