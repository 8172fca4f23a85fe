/*
 * Holds developer and test switches. The test-training settings live in their own "MockTrainings"
 * preferences file, while the test UI, trail and subscription flags are stored in
 * AppPrefs.settingsPrefs next to the regular settings. mockEnabled is a plain field, so it starts
 * false in every new process and is never saved. Two derived values read other state: the
 * chat-bubble flag inverts an AppPrefs entry, and the locale check reads AppUtils.currentLocale.
 */
package app.lannetro

import android.content.Context
import android.content.SharedPreferences
import horse.schvung.equilab.network.App

@Suppress("MemberVisibilityCanBePrivate")
internal object MockSettings {
	/**
	 * The object itself, for callers that reach it as a singleton instance.
	 */
	val instance: MockSettings
		get() = this


	/**
	 * A getter that returns true on every call, not a stored setting.
	 */
	val ALWAYS_ENABLED: Boolean
		get() = true

	var mockEnabled = false
	private val mockPrefs: SharedPreferences = App.context.getSharedPreferences("MockTrainings", Context.MODE_PRIVATE)

	var useTestTraining: Boolean
		get() = mockPrefs.getBoolean("useTestTraining", false)
		set(value) {
			mockPrefs.edit().putBoolean("useTestTraining", value).apply()
		}

	/**
	 * Reads as one lap when nothing has been stored.
	 */
	var nrOfTestLaps: Int
		get() = mockPrefs.getInt("nrOfTestLaps", 1)
		set(value) {
			mockPrefs.edit().putInt("nrOfTestLaps", value).apply()
		}

	/**
	 * Each filename default is its own literal, so changing aliasOrId does not change
	 * filenameVelocity or filenameMotion.
	 */
	var aliasOrId: String
		get() = mockPrefs.getString("aliasOrId", "7ui1PHDn05Y0cQ0NYHbG")!!
		set(value) {
			mockPrefs.edit().putString("aliasOrId", value).apply()
		}

	var filenameVelocity: String
		get() = mockPrefs.getString("filenameVelocity", "7ui1PHDn05Y0cQ0NYHbG.rawlocations.csv")!!
		set(value) {
			mockPrefs.edit().putString("filenameVelocity", value).apply()
		}

	var filenameMotion: String
		get() = mockPrefs.getString("filenameMotion", "7ui1PHDn05Y0cQ0NYHbG.motion.csv")!!
		set(value) {
			mockPrefs.edit().putString("filenameMotion", value).apply()
		}

	var resetChallengeButton: Boolean
		get() = mockPrefs.getBoolean("resetChallengeButton", false)
		set(value) {
			mockPrefs.edit().putBoolean("resetChallengeButton", value).apply()
		}

	/**
	 * From here on the flags share the settings file with AppPrefs, so their key names must not
	 * match any key AppPrefs uses.
	 */
	var mockResubscriptionOffer: Boolean
		get() = AppPrefs.settingsPrefs.getBoolean("mockResubscriptionOffer", false)
		set(value) {
			AppPrefs.settingsPrefs.edit().putBoolean("mockResubscriptionOffer", value).apply()
		}

	var showTestChallenges: Boolean
		get() = AppPrefs.settingsPrefs.getBoolean("showTestChallenges", false)
		set(value) {
			AppPrefs.settingsPrefs.edit().putBoolean("showTestChallenges", value).apply()
		}

	var showTestPremiumRewards: Boolean
		get() = AppPrefs.settingsPrefs.getBoolean("showTestPremiumRewards", false)
		set(value) {
			AppPrefs.settingsPrefs.edit().putBoolean("showTestPremiumRewards", value).apply()
		}

	var showTestOfferUIs: Boolean
		get() = AppPrefs.settingsPrefs.getBoolean("showTestOfferUIs", false)
		set(value) {
			AppPrefs.settingsPrefs.edit().putBoolean("showTestOfferUIs", value).apply()
		}

	var devForceShortDownloadedTrailSyncInterval: Boolean
		get() = AppPrefs.settingsPrefs.getBoolean("devForceShortDownloadedTrailSyncInterval", false)
		set(value) {
			AppPrefs.settingsPrefs.edit().putBoolean("devForceShortDownloadedTrailSyncInterval", value).apply()
		}

	var trailsDevFeatures: Boolean
		get() = AppPrefs.settingsPrefs.getBoolean("trailsDevFeatures", false)
		set(value) {
			AppPrefs.settingsPrefs.edit().putBoolean("trailsDevFeatures", value).apply()
		}

	/**
	 * False when the key has never been written.
	 */
	fun isUseProductionSubscriptions(): Boolean {
		return AppPrefs.settingsPrefs.getBoolean("useProductionSubscriptions", false)
	}

	fun setUseProductionSubscriptions(value: Boolean) {
		AppPrefs.settingsPrefs.edit().putBoolean("useProductionSubscriptions", value).apply()
	}

	/**
	 * True until AppPrefs.hasSeenChatBubble is set, since that flag defaults to false.
	 */
	val shouldShowChatBubble: Boolean
		get() = !AppPrefs.hasSeenChatBubble

	/**
	 * Both parts must match: en-GB gives true, while en-US and cy-GB give false.
	 */
	val isGbEnglishLocale: Boolean
		get() {
			val locale = AppUtils.currentLocale
			return locale.country == "GB" && locale.language == "en"
		}
}
