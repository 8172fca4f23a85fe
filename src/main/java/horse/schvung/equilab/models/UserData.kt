package horse.schvung.equilab.models

import app.lannetro.CrashReporter
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.FirebaseFirestore
import java.util.HashMap
import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Because every parameter has a default, an instance can be built with no arguments; lastSeenAt
 * defaults to the moment of construction rather than null, and the Timestamp fields go through
 * TimestampSerializer.
 */
@Serializable
data class UserData(
    var id: String = "",
    var horses: HashMap<String, Boolean> = hashMapOf(),
    val ownedHorses: HashMap<String, Boolean> = hashMapOf(),
    var stables: HashMap<String, Boolean> = hashMapOf(),
    var trainings: HashMap<String, Boolean> = hashMapOf(),
    var ratingRequests: HashMap<String, Boolean> = hashMapOf(),
    var achievements: HashMap<String, String> = hashMapOf(),
    var challengeAchievements: HashMap<String, HashMap<String, String>> = hashMapOf(),
    var joinedChallenges: HashMap<String, ChallengeMetadata> = hashMapOf(),
    var isIntroFinished: Boolean = false,
    var firstName: String? = null,
    var lastName: String? = null,
    var hasPremium: Boolean? = false,
    var gender: String? = null,
    var weight: Double? = null,
    @Serializable(with = TimestampSerializer::class)
    var createdAt: Timestamp? = null,
    @Serializable(with = TimestampSerializer::class)
    var updatedAt: Timestamp? = null,
    @Serializable(with = TimestampSerializer::class)
    var joinedResearchGroupAt: Timestamp? = null,
    var picture: String? = null,
    @Serializable(with = TimestampSerializer::class)
    var lastSeenAt: Timestamp = Timestamp.now(),
    @Serializable(with = TimestampSerializer::class)
    var acceptedPrivacyPolicyAt: Timestamp? = null,
    @Serializable(with = TimestampSerializer::class)
    var acceptedTermsOfServiceAt: Timestamp? = null,
    var facebookId: String? = null,
    var city: String? = null,
    var county: String? = null,
    var userSubmittedCity: String? = null,
    var bio: String? = null,
    var discipline: String? = null,
    var state: String? = null,
    var country: String? = null,
    var countryCode: String? = null,
    var language: String? = null,
    var regionCode: String? = null,
    var location: HashMap<String, Double> = hashMapOf(),
    var chats: HashMap<String, UserChat>? = null,
    var notifications: HashMap<String, Boolean> = hashMapOf(),
    var analyticsIds: HashMap<String, String> = hashMapOf(),
    var unseenNotificationCount: Long? = null,
    var unseenFeedPostCount: Long? = null,
    var openDayCount: Int? = null,
    var safetyContact: Boolean? = null,
    var liveTrackingNotification: Boolean? = null,
    var sharedHorses: List<Horse>? = null
) {
    companion object {
        /**
         * JvmStatic lets Java code call UserData.documentRef directly instead of going through
         * Companion.
         */
        @JvmStatic
        fun documentRef(userId: String): DocumentReference =
            FirebaseFirestore.getInstance().collection("users").document(userId)

        /**
         * document() with no path creates a reference with a random id; only that id is returned.
         */
        @JvmStatic
        fun generateId(): String = FirebaseFirestore.getInstance().collection("users").document().id
    }

    // Exclude stops Firestore's object mapping from treating this method as a stored field.
    @Exclude
    fun createdAtAsDateTime(): DateTime? {
        // A missing createdAt is reported but not thrown, so callers must handle a null result.
        if (createdAt == null) {
            CrashReporter.recordNonFatal(Throwable("User createdAt null"))
            return null
        }

        // createdAt is a mutable property, so Kotlin cannot smart-cast it after the null check;
        // that is why !! is needed here.
        return try {
            DateTime(createdAt!!.toDate())
        } catch (e: Exception) {
            // The raw timestamp is attached under the key "createdAt" so the report shows which
            // value failed to convert.
            CrashReporter.recordNonFatal(
                Throwable("Could convert user createdAt to DateTime", e),
                mapOf("createdAt" to createdAt!!)
            )
            null
        }
    }
}
