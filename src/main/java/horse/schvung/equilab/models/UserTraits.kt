/*
 * Holds a user's profile and settings as serializable data and turns them into a flat JSON object
 * of traits. applyPremiumTraits overwrites the three subscription fields from a PremiumState, so
 * call it before toSegmentTraits if the export should show current premium status. The export
 * writes every member property as a string and then adds remote config entries selected by their
 * values.
 */
package horse.schvung.equilab.models

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import time.Clock

@Serializable
data class UserTraits(
    var firstName: String = "",
    var lastName: String = "",
    var stables: List<String> = listOf(),
    var horses: List<String> = listOf(),
    var avatar: String = "",
    var trainingCount: Int = 0,
    var id: String,
    var createdAt: String,
    var gender: String = "",
    var notificationsEnabled: Boolean,
    var safetyTrackingEnabled: Boolean,
    var audioStatsEnabled: Boolean,
    var watchType: String,
    var joinedResearchGroupAt: String,
    var deviceCountryCode: String,
    var deviceLanguageCode: String,
    var email: String,
    var subscriptionPlan: String = "Free",
    var subscriptionType: String = "",
    var subscribedAt: String = "",
    var remoteConfigMap: Map<String, String> = mapOf(),
    var city: String = "",
    var county: String = "",
    var state: String = "",
    var batterySettings: Map<String, Boolean> = mapOf(),
    var isBackgroundRestricted: Boolean? = null
) {
    /**
     * Unknown subscription ids leave the type empty and unknown user properties fall back to
     * "Free". For example, id "monthly-premium-subscription" with property "onHold" gives plan
     * "Premium" and type "Monthly", and a null startDate gives an empty subscribedAt.
     */
    fun applyPremiumTraits(premiumState: PremiumState) {
        // Determine the subscription type
        val plan = when (premiumState.subscriptionId) {
            "equilab_subscription_monthly_v1" -> "Monthly"
            "monthly-premium-subscription" -> "Monthly"
            "equilab_subscription_6_month_v1" -> "6 Month"
            "6month-premium-subscription" -> "6 Month"
            "equilab_subscription_12_month_v1" -> "Yearly"
            "annual-premium-subscription" -> "Yearly"
            else -> null
        }

        // Map the user property to a subscription plan
        val status = when (premiumState.userProperty) {
            "Premium" -> "Premium"
            "Trial" -> "Trial"
            "Special-free-premium" -> "Free-Premium"
            "Free-premium" -> "Free-Premium"
            "Ambassador" -> "Free-Premium"
            "Premium-stable" -> "Premium"
            "onHold" -> "Premium"
            else -> "Free"
        }

        // Set the subscription date
        val date = premiumState.startDate?.let { Clock.formatDate(it) } ?: ""

        // Apply the traits
        subscriptionPlan = status
        subscriptionType = plan ?: ""
        subscribedAt = date
    }
    fun toSegmentTraits(): JsonObject {
        return buildJsonObject {
            // Each property goes through toString, so lists and maps become one string each, and a
            // null isBackgroundRestricted becomes the text "null".
            for (prop in UserTraits::class.memberProperties) {
                prop.isAccessible = true  // Make the property accessible, especially if it's private or protected.
                val value = prop.get(this@UserTraits)
                put(prop.name, JsonPrimitive(value.toString()))
            }

            // Add relevant remote config attributes
            remoteConfigMap.forEach { (key, value) ->
                if (value.startsWith("up_")) {
                    // The filter tests the value's prefix, not the key's. A key equal to a
                    // property name replaces that property's earlier entry, because a later put
                    // for the same key wins.
                    put(key, JsonPrimitive(value))
                }
            }
        }
    }
}
