/*
 * Persists app settings and cached data in three private SharedPreferences files, and exposes each
 * entry as a property or setter on one object. Most entries live in the "SettingsActivity" file,
 * which is public so other objects can keep their own keys in it. "localData" holds JSON-encoded
 * models and a live-tracking id, and "phoneData" holds a dialog date and two string sets. Every
 * write goes through edit()...apply(), so the in-memory value changes at once and the disk write
 * happens in the background. Dates are stored as Clock.format strings and read back through
 * Clock.parse(...).toDate(), and models go through kotlinx JSON.
 */
package app.lannetro

import android.content.Context
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.UserTraits
import horse.schvung.equilab.network.App
import java.util.Date
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import time.Clock

/**
 * The first access to any member opens all three preference files through App.context, so that
 * context must be ready before this object is touched.
 */
object AppPrefs {
	/**
	 * The object itself, for callers that reach it as a singleton instance.
	 */
	val instance: AppPrefs
		get() = this


	/**
	 * Returns null only when the key is absent; otherwise the stored string is parsed back into a
	 * Date.
	 */
	var dateFirstOpen: Date?
		get() = settingsPrefs
			.getString("dateFirstOpen", null)
			?.let { Clock.parse(it).toDate() }
		set(value) {
			settingsPrefs.edit().putString("dateFirstOpen", Clock.format(value)).apply()
		}

	/**
	 * Decoded with the lenient json instance below, so a stored object with extra or coerced
	 * fields still reads back as a UserTraits.
	 */
	var cachedUserTraits: UserTraits?
		get() = localPrefs.getString("cachedUserTraits", null)?.let {
			json.decodeFromString<UserTraits>(it)
		}
		set(value) {
			if (value != null) {
				val json = AppPrefs.json.encodeToString(value)
				localPrefs.edit().putString("cachedUserTraits", json).apply()
			} else {
				// Putting null removes the key, so the getter then returns null.
				localPrefs.edit().putString("cachedUserTraits", null).apply()
			}
		}

	var phoneModelCheck: Boolean
		get() = settingsPrefs.getBoolean("phoneModelCheck", false)
		set(value) {
			settingsPrefs.edit().putBoolean("phoneModelCheck", value).apply()
		}

	/**
	 * The !! holds because getString falls back to "none" when the key is missing, and a null
	 * write removes the key rather than storing null.
	 */
	var watchType: String
		get() = settingsPrefs.getString("watchType", "none")!!
		set(value) {
			settingsPrefs.edit().putString("watchType", value).apply()
		}

	/**
	 * Public so MockSettings can read and write its own keys in the same file; the !! gives it a
	 * non-null type.
	 */
	val settingsPrefs = App.context.getSharedPreferences(
		"SettingsActivity", Context.MODE_PRIVATE
	)!!

	private val localPrefs = App.context.getSharedPreferences(
		"localData", Context.MODE_PRIVATE
	)

	/**
	 * Stored as given but lowercased on every read with Locale.ROOT, so writing "Summer" reads
	 * back "summer" and no locale-specific case rules apply.
	 */
	var promoCode: String
		get() = settingsPrefs.getString(
			"promoCode",
			""
		)!!.lowercase(Locale.ROOT)
		set(value) {
			settingsPrefs.edit().putString("promoCode", value).apply()
		}

	var devForcePremiumState: PremiumState?
		// Read with the default Json configuration
		get() = localPrefs.getString("devForcePremiumState", null)?.let {
			Json.decodeFromString<PremiumState>(it)
		}
		set(value) {
			if (value != null) {
				val json = AppPrefs.json.encodeToString(value)
				localPrefs.edit().putString("devForcePremiumState", json).apply()
			} else {
				localPrefs.edit().putString("devForcePremiumState", null).apply()
			}
		}

	var hasSeenResubscriptionOffer: Boolean
		get() = settingsPrefs.getBoolean("hasSeenResubscriptionOffer", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasSeenResubscriptionOffer", value).apply()
		}

	var researchGroup: Boolean
		get() = settingsPrefs.getBoolean("researchGroup", false)
		set(value) {
			settingsPrefs.edit().putBoolean("researchGroup", value).apply()
		}

	var googleFit: Boolean
		get() = settingsPrefs.getBoolean("googleFit", false)
		set(value) {
			settingsPrefs.edit().putBoolean("googleFit", value).apply()
		}

	var experimentalAfterTraining: Boolean
		get() = settingsPrefs.getBoolean("experimentalAfterTraining", false)
		set(value) {
			settingsPrefs.edit().putBoolean("experimentalAfterTraining", value).apply()
		}

	var experimentalTrails: Boolean
		get() = settingsPrefs.getBoolean("experimentalTrails", false)
		set(value) {
			settingsPrefs.edit().putBoolean("experimentalTrails", value).apply()
		}

	/**
	 * Defaults to true, so a fresh install with no stored key counts as a first open until
	 * something writes false.
	 */
	var isFirstOpen: Boolean
		get() = settingsPrefs.getBoolean("isFirstOpen", true)
		set(value) {
			settingsPrefs.edit().putBoolean("isFirstOpen", value).apply()
		}

	/**
	 * Like isFirstOpen, this reads true until a false value is written.
	 */
	var firstChallengeProgress: Boolean
		get() = settingsPrefs.getBoolean("firstChallengeProgress", true)
		set(value) {
			settingsPrefs.edit().putBoolean("firstChallengeProgress", value).apply()
		}

	var hasSeenPremiumRepackagingOnboardingBubble: Boolean
		get() = settingsPrefs.getBoolean(
			"hasSeenPremiumRepackagingOnboardingBubble",
			false
		)
		set(value) {
			settingsPrefs.edit()
				.putBoolean("hasSeenPremiumRepackagingOnboardingBubble", value).apply()
		}

	var hasSeenPremiumRepackagingPopUp: Boolean
		get() = settingsPrefs.getBoolean("hasSeenPremiumRepackagingPopUp", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasSeenPremiumRepackagingPopUp", value).apply()
		}

	var hasSeenPremiumRewardsChatBubble: Boolean
		get() = settingsPrefs.getBoolean("hasSeenPremiumRewardsChatBubble", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasSeenPremiumRewardsChatBubble", value).apply()
		}

	var hasSeenChallengeChatBubble: Boolean
		get() = settingsPrefs.getBoolean("hasSeenChallengeChatBubble", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasSeenChallengeChatBubble", value).apply()
		}

	var hasSeenChatBubble: Boolean
		get() = settingsPrefs.getBoolean("hasSeenChatBubble", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasSeenChatBubble", value).apply()
		}

	var devInstallationId: String?
		get() = settingsPrefs.getString("devInstallationId", null)
		set(value) {
			settingsPrefs.edit().putString("devInstallationId", value).apply()
		}

	var installationId: String?
		get() = settingsPrefs.getString("installationId", null)
		set(value) {
			settingsPrefs.edit().putString("installationId", value).apply()
		}

	var hasAcceptedLowerQualityOnAcc: Boolean
		get() = settingsPrefs.getBoolean("hasAcceptedLowerQualityOnAcc", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasAcceptedLowerQualityOnAcc", value).apply()
		}

	var showDevMenu: Boolean
		get() = settingsPrefs.getBoolean("showDevMenu", false)
		set(value) {
			settingsPrefs.edit().putBoolean("showDevMenu", value).apply()
		}

	/**
	 * Defaults to true, so notifications count as on until the user turns them off.
	 */
	var notificationsEnabled: Boolean
		get() = settingsPrefs.getBoolean("notificationsEnabled", true)
		set(value) {
			settingsPrefs.edit().putBoolean("notificationsEnabled", value).apply()
		}

	/**
	 * The stored key keeps the "is" prefix that the property name lacks; renaming the property is
	 * harmless, but changing the key string would leave values already saved unread.
	 */
	var noMovementNotificationEnabled: Boolean
		get() = settingsPrefs.getBoolean("isNoMovementNotificationEnabled", true)
		set(value) {
			settingsPrefs.edit().putBoolean("isNoMovementNotificationEnabled", value).apply()
		}

	var safetyTrackingEnabled: Boolean
		get() = settingsPrefs.getBoolean("safetyTrackingEnabled", false)
		set(value) {
			settingsPrefs.edit().putBoolean("safetyTrackingEnabled", value).apply()
		}

	var sharedLiveTrackingTrainingId: String?
		get() = localPrefs.getString("sharedLiveTrackingTrainingId", null)
		set(value) {
			localPrefs.edit()
				.putString("sharedLiveTrackingTrainingId", value)
				.apply()
		}

	var hasAskedToIgnoreBatteryOptimization: Boolean
		get() = settingsPrefs.getBoolean("hasAskedToIgnoreBatteryOptimization", false)
		set(value) {
			settingsPrefs.edit().putBoolean("hasAskedToIgnoreBatteryOptimization", value)
				.apply()
		}

	/**
	 * Only cancellationDialogDate and the two string-set properties at the end use this file.
	 */
	private val phonePrefs = App.context.getSharedPreferences(
		"phoneData", Context.MODE_PRIVATE
	)!!

	var duringTrainingNotificationID: Int
		get() = settingsPrefs.getInt("duringTrainingNotificationID", 0)
		set(value) {
			settingsPrefs.edit().putInt("duringTrainingNotificationID", value)
				.apply()
		}

	fun setRecordPromotionDate(date: Date?) {
		settingsPrefs.edit()
			.putString("recordPromotionDate", Clock.format(date)).apply()
	}

	var fcmToken: String?
		get() = settingsPrefs.getString("fcmToken", null)
		set(fcmToken) {
			settingsPrefs.edit().putString("fcmToken", fcmToken).apply()
		}

	/**
	 * setRecurringBuyScreenSeenAt writes the key that takes priority here, so once it stores a
	 * date the monthly key no longer affects the result; with neither key stored the result is
	 * null.
	 */
	val buyScreenSeenAt: Date?
		get() {
			val recurringDateString = settingsPrefs.getString("recurringBuyScreenSeenAt", null)
			val monthlyDateString = settingsPrefs.getString("monthlyBuyScreenSeenAt", null)
			// The monthly date is only used when no recurring date is stored
			val dateString = recurringDateString ?: monthlyDateString

			return dateString?.let { Clock.parse(it).toDate() }
		}

	val joinedTrailsBetaAt: Date?
		get() {
			val dateString = settingsPrefs.getString("joinedTrailsBetaAt", null)
			return dateString?.let { Clock.parse(it).toDate() }
		}

	var seenHorseRecordsAt: Date?
		get() = settingsPrefs.getString("seenHorseRecordsAt", null)
			?.let { Clock.parse(it).toDate() }
		set(value) {
			settingsPrefs.edit().putString("seenHorseRecordsAt", Clock.format(value)).apply()
		}

	fun setHorseId(horseId: String?) {
		settingsPrefs.edit().putString("horseId", horseId).apply()
	}

	fun setChallengeCompleted(completed: Boolean) {
		settingsPrefs.edit().putBoolean("challengeCompleted", completed).apply()
	}

	fun setRecurringBuyScreenSeenAt(date: Date?) {
		settingsPrefs.edit().putString("recurringBuyScreenSeenAt", Clock.format(date)).apply()
	}

	var lastTokenValidationDate: Date?
		get() = settingsPrefs.getString("lastTokenValidationDate", null)
			?.let { Clock.parse(it).toDate() }
		set(value) {
			settingsPrefs.edit().putString("lastTokenValidationDate", Clock.format(value))
				.apply()
		}

	/**
	 * Lenient decoder for stored models: ignoreUnknownKeys lets JSON that has extra fields decode,
	 * and coerceInputValues replaces nulls and unknown enum names with the property's default
	 * where that property has one.
	 */
	private val json = Json {
		ignoreUnknownKeys = true
		coerceInputValues = true
	}

	/**
	 * The only date kept in phoneData; every other date here sits in the settings file.
	 */
	var cancellationDialogDate: Date?
		get() = phonePrefs.getString("cancellationDialogDate", null)
			?.let { Clock.parse(it).toDate() }
		set(value) {
			phonePrefs.edit().putString("cancellationDialogDate", Clock.format(value))
				.apply()
		}

	/**
	 * The read copies the stored set into a new ArrayList, so callers can change the list without
	 * touching the set held by SharedPreferences. The write stores a Set, so duplicates collapse
	 * and order is not kept: writing ["a", "b", "a"] reads back two entries in any order.
	 */
	var challengeCelebrations: ArrayList<String>
		get() = ArrayList(phonePrefs.getStringSet("challengeCelebrations", setOf())?.toList() ?: listOf())
		set(challenges) {
			phonePrefs.edit().putStringSet("challengeCelebrations", challenges.toSet()).apply()
		}

	var batteryLevel: Int
		get() = settingsPrefs.getInt("batteryLevel", 0)
		set(value) {
			settingsPrefs.edit().putInt("batteryLevel", value).apply()
		}

	/**
	 * Same copy-on-read and duplicate-collapsing behaviour as challengeCelebrations.
	 */
	var trainingImages: ArrayList<String>
		get() = ArrayList(phonePrefs.getStringSet("trainingImages", setOf())?.toList() ?: listOf())
		set(images) {
			phonePrefs.edit().putStringSet("trainingImages", images.toSet()).apply()
		}
}
