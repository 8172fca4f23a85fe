/*
 * Holds the audio cue settings and moves them between three forms: a React Native map, an Android
 * Bundle or WritableMap, and a JSON string kept in the private preferences file "SettingsActivity"
 * under "audio_cue_settings". Values from JavaScript come in through the ReadableMap constructor
 * and go back out through toMap, which builds a Bundle first. save and getSavedSetting use the
 * same file, key and Json setup, so a saved string decodes back into an equal object. save reads
 * the stored copy before it writes, to notice when audioFeedback is switched on.
 */
package horse.schvung.equilab.models

import android.content.Context
import android.os.Bundle

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Property names are the JSON keys. Renaming a property stops it from being read from strings that
 * were saved earlier.
 */
@Serializable
data class LanneTroSetting(
    var audioFeedback: Boolean = false,
    var intervalCount: Double = 5.0,
    var voiceIndex: Int = 1,
    var updateOnIndex: Int = 0,
    var gaitTimeMetric: Boolean = true,
    var timeMetric: Boolean = true,
    var distanceMetric: Boolean = false,
    var currentSpeedMetric: Boolean = false,
    var averageSpeedMetric: Boolean = false,
    var turnsMetric: Boolean = false,
    var walkGoal: Int = 0,
    var trotGoal: Int = 0,
    var canterGoal: Int = 0,
    var toltGoal: Int = 0,
    var volume: Double = 0.5,

    ) {

    /**
     * Starts from the defaults and then overwrites every field, so the map must supply all fifteen
     * keys with matching types.
     */
    constructor(data: ReadableMap) : this() {
        this.audioFeedback = data.getBoolean("audioFeedback")
        this.intervalCount = data.getDouble("intervalCount")
        this.voiceIndex = data.getInt("voiceIndex")
        this.updateOnIndex = data.getInt("updateOnIndex")
        this.gaitTimeMetric = data.getBoolean("gaitTimeMetric")
        this.timeMetric = data.getBoolean("timeMetric")
        this.distanceMetric = data.getBoolean("distanceMetric")
        this.currentSpeedMetric = data.getBoolean("currentSpeedMetric")
        this.averageSpeedMetric = data.getBoolean("averageSpeedMetric")
        this.turnsMetric = data.getBoolean("turnsMetric")
        this.walkGoal = data.getInt("walkGoal")
        this.trotGoal = data.getInt("trotGoal")
        this.canterGoal = data.getInt("canterGoal")
        this.toltGoal = data.getInt("toltGoal")
        this.volume = data.getDouble("volume")
    }

    /**
     * Uses the same keys as the ReadableMap constructor, so a map from toMap can be passed back
     * into that constructor.
     */
    fun toBundle() : Bundle {
        val bundle =  Bundle().apply {
            putBoolean("audioFeedback", audioFeedback)
            putDouble("intervalCount", intervalCount)
            putInt("voiceIndex", voiceIndex)
            putInt("updateOnIndex", updateOnIndex)
            putBoolean("gaitTimeMetric", gaitTimeMetric)
            putBoolean("timeMetric", timeMetric)
            putBoolean("distanceMetric", distanceMetric)
            putBoolean("currentSpeedMetric", currentSpeedMetric)
            putBoolean("averageSpeedMetric", averageSpeedMetric)
            putBoolean("turnsMetric", turnsMetric)
            putInt("walkGoal", walkGoal)
            putInt("trotGoal", trotGoal)
            putInt("canterGoal", canterGoal)
            putInt("toltGoal", toltGoal)
            putDouble("volume", volume)
        }
        return bundle
    }

    fun toMap(): WritableMap = Arguments.fromBundle(this.toBundle())

    companion object {
        // Gives the getter a separate JVM name so it does not clash with the getSavedSetting()
        // function below.
        @get:JvmName("savedSettingValue")
        val savedSetting: LanneTroSetting get() = getSavedSetting()

        // Reads preferences on every call and caches nothing; if nothing has been saved yet, it
        // returns a default instance.
        fun getSavedSetting() : LanneTroSetting {
            val format = Json { encodeDefaults = true }
            val sp = App.instance.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
            val str = sp.getString("audio_cue_settings", null)
            return if (str != null) {
                format.decodeFromString<LanneTroSetting>(str)
            } else {
                LanneTroSetting()
            }
        }
    }


    fun save() {
        // Track only the switch from disabled to enabled
        if (this.audioFeedback && !LanneTroSetting.getSavedSetting().audioFeedback) {
            SegmentAnalyticsEvent.AudioStatsEnabled.trackEvent()
        }
        // encodeDefaults writes fields that still hold their defaults as well, so every saved
        // string contains all fifteen keys.
        val format = Json { encodeDefaults = true }
        val sp = App.instance.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
        val str = format.encodeToString(this)
        sp.edit().putString("audio_cue_settings", str).apply()
    }


}
