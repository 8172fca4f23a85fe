/*
 * Holds a user record in the older snake_case field layout and converts it to UserData through
 * toNewModel. The conversion turns seconds-based doubles and strings read with DateHelper.parse
 * into Firebase Timestamps, merges the two creation fields into one, and copies the remaining
 * profile fields and maps across by name. Every constructor parameter has a default, so the class
 * can be built with no arguments, and last_seen_at starts at DateHelper.now() when not supplied.
 */
package horse.schvung.equilab.models

import time.Clock as DateHelper
import com.google.firebase.Timestamp
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * Older user data format; [toNewModel] converts it to [UserData].
 */
@Serializable
data class UserDataFirebase(
    val id: String = "",
    var horses: HashMap<String, Boolean> = HashMap(),
    val owned_horses: HashMap<String, Boolean> = HashMap(),
    var stables: HashMap<String, Boolean> = HashMap(),
    var trainings: HashMap<String, Boolean> = HashMap(),
    var rating_requests: HashMap<String, Boolean> = HashMap(),
    var achievements: HashMap<String, String> = HashMap(),
    var isIntro_finished: Boolean = false,
    var first_name: String? = null,
    var last_name: String? = null,
    var has_premium: Boolean? = false,
    var gender: String? = null,
    var weight: Double? = null,
    var created_at: Double? = null, // For some reason theres a created at and a created date
    var createdat: String? = null,
    var updatedat: String? = null,
    var updated_at: Double? = null,
    var picture: String? = null,

    var last_seen_at: String = DateHelper.now(),
    var accepted_privacy_policy_at: String? = null,
    var accepted_terms_of_service_at: String? = null,
    var facebook_id: String? = null,

    // GeoInfo
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var country_code: String? = null,
    var language: String? = null,
    var region_code: String? = null,
    var location: HashMap<String, Double> = HashMap(),

    // meta
    var test_features: HashMap<String, Boolean> = HashMap(),
    var notifications: HashMap<String, Boolean> = HashMap(),
    var analytics_ids: HashMap<String, String> = HashMap()

) {
    /**
     * Computes the timestamp values first, because UserData takes them already converted, then
     * builds the new model in one call.
     */
    fun toNewModel(): UserData {
        // The numeric updated_at wins over the string updatedat, and when both are null updatedAt
        // stays null. The double counts seconds, so 1.5 becomes 1500 ms after
        // times(1000).toLong(), and any fraction of a millisecond is dropped.
        val updatedAt: Timestamp? = updated_at?.let {
            Timestamp(Date(it.times(1000).toLong()))
        } ?: run {
            updatedat?.let {
                Timestamp(DateHelper.parse(it).toDate())
            }
        }

        // A missing created_at, or one that throws during conversion, falls back to the current
        // time, so the comparison below always has two values.
        val createdAt1: Timestamp = created_at?.let {
            try {
                Timestamp(Date(it.times(1000).toLong()))
            } catch (e: Exception) {
                // Handle the case where created_at cannot be converted to a Timestamp
                Timestamp.now()
            }

        } ?: run { Timestamp.now() }
        // Applies the same fallback to the string form, and any exception thrown while parsing is
        // caught here.
        val createdAt2: Timestamp = createdat?.let {
            try {
                Timestamp(DateHelper.parse(it).toDate())
            } catch (e: Exception) {
                // Handle the case where createdat cannot be converted to a Timestamp
                Timestamp.now()
            }

        } ?: run { Timestamp.now() }

        // Keeps the earlier of the two creation times, so a fallback "now" loses to any real past
        // value. When neither is before the other, createdAt2 is taken.
        val createdAt = if (createdAt1.toDate().before(createdAt2.toDate())) {
            createdAt1
        } else {
            createdAt2
        }

        val id = id
        // These three parses sit outside any try/catch, so an exception from DateHelper.parse
        // propagates out of toNewModel.
        val lastSeenAt = Timestamp(DateHelper.parse(last_seen_at).toDate())
        val acceptedPrivacyPolicyAt =
            Timestamp(DateHelper.parse(accepted_privacy_policy_at).toDate())
        val acceptedTermsOfServiceAt =
            Timestamp(DateHelper.parse(accepted_terms_of_service_at).toDate())

        // The first four arguments are positional and must stay in the order of UserData's
        // constructor parameters.
        return UserData(
            id,
            horses,
            owned_horses,
            stables,
            trainings,
            ratingRequests = rating_requests,
            achievements = achievements,
            isIntroFinished = isIntro_finished,
            firstName = first_name,
            lastName = last_name,
            hasPremium = has_premium,
            gender = gender,
            weight = weight,
            createdAt = createdAt,
            updatedAt = updatedAt,
            picture = picture,
            lastSeenAt = lastSeenAt,
            acceptedPrivacyPolicyAt = acceptedPrivacyPolicyAt,
            acceptedTermsOfServiceAt = acceptedTermsOfServiceAt,
            facebookId = facebook_id,
            city = city,
            state = state,
            country = country,
            countryCode = country_code,
            language = language,
            regionCode = region_code,
            location = location,
            notifications = notifications,
            analyticsIds = analytics_ids
        )
    }
}
