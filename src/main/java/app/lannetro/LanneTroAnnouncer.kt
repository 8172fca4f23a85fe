/*
 * Turns training progress into spoken cues through a text-to-speech engine. Callers feed in
 * distance, speeds, turn counts and gait durations, and report elapsed minutes and phase.
 * Depending on the setting's update mode, either crossing a distance interval in addDistance or
 * reaching a minute boundary in onPhaseChanged triggers a summary of the enabled metrics. Every
 * message passes through speakIfEnabled and is then spoken on the UI thread under exclusive
 * transient audio focus, which is released when the utterance completes or fails.
 */
package app.lannetro

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.UiThreadUtil
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.SpeedUnit
import java.math.RoundingMode
import java.util.Date
import java.util.Locale
import kotlin.math.floor

/**
 * Manages TextToSpeech announcements for audio cue during training
 */
class LanneTroAnnouncer(
    private val appContext: Context,
    private val showTolt: Boolean,
    private val hideGaitTime: Boolean
) : UtteranceProgressListener(), TextToSpeech.OnInitListener {

    private val tts: TextToSpeech
    private val audioManager: AudioManager // The returned object should be cast into this type.
    /**
     * Read once at construction, so the update mode, interval and metric flags stay fixed for this
     * instance.
     */
    private val setting = LanneTroSetting.getSavedSetting()

    /**
     * Set only in onInit after the engine and language succeed; until then every announcement is
     * discarded rather than queued.
     */
    private var ready = false
    private var minutes: Int = 0
    private var phase: Int = 0

    // Goal Metria
    private var distance: Double = 0.0
    /**
     * The last distance threshold crossed, advanced by one interval per announcement rather than
     * set to the current distance.
     */
    private var lastAnnouncedDistance: Double = 0.0

    // Speed metrics
    private var currentSpeed: Double = 0.0
    /**
     * Every speed ever reported; the spoken average is the plain mean of these samples.
     */
    private val speedSamples = mutableListOf<Double>()

    // Turns metric
    private var turnsY: Int = 0
    private var turnsX: Int = 0

    // Gait time metric
    private val gaitDurations = mutableMapOf(
        "walk" to 0.0,
        "trot" to 0.0,
        "canter" to 0.0,
        "tolt" to 0.0
    )

    /**
     * Set by announceFinished; after that it runs whenever any utterance completes or errors.
     */
    private var onFinished: (() -> Unit)? = null

    /**
     * Delayed focus grants are refused, so a denied request simply skips speaking.
     */
    private val focusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build()
            )
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener { handleFocusChange(it) }
            .build()

    /**
     * Initialisation is asynchronous: the engine calls onInit later, and ready stays false until
     * it does.
     */
    init {
        tts = TextToSpeech(appContext, this, "com.google.android.tts")
        audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Stops current speech so the finish cue plays next, and stores onDone to run when an
     * utterance ends; if nothing is spoken, onDone is not called here.
     */
    fun announceFinished(onDone: () -> Unit) {
        onFinished = onDone
        tts.stop()

        speakIfEnabled(
            appContext.getString(R.string.audio_cue_training_finished)
        )
    }

    /**
     * Lower-cases the app language code and uses it only if it is listed; for example, "DE"
     * becomes Locale("de"), while an unlisted code falls back to English.
     */
    private fun resolveLocale(): Locale {
        val appLang = AppUtils.getLanguageCode().lowercase(Locale.ROOT)

        return if (appLang in supportedLanguages) {
            Locale(appLang)
        } else {
            Locale.ENGLISH
        }
    }

    private val isGaitTimeHidden: Boolean
        get() = hideGaitTime

    /**
     * Takes the running total, not an increment; a zero reading is ignored and keeps the previous
     * value.
     */
    fun addDistance(distance: Double) {
        if (distance == 0.0) return

        // Floored to one decimal so the spoken figure never rounds up; for example, 2.37 becomes
        // 2.3.
        this.distance = distance.toBigDecimal()
            .setScale(1, RoundingMode.FLOOR)
            .toDouble()

        // Update index 1: announce on distance intervals
        if (setting.updateOnIndex == 1 &&
            this.distance >= lastAnnouncedDistance + setting.intervalCount
        ) {
            // Only one interval is added per call: with interval 1 and nothing announced yet, a
            // jump to 2.3 announces and sets the threshold to 1.0, so the next call announces
            // again.
            lastAnnouncedDistance += setting.intervalCount
            speakIfEnabled(buildSummaryText())
        }
    }

    /**
     * Durations are taken as seconds; buildSummaryText divides them by 60 and drops any gait under
     * a whole minute.
     */
    fun setGaitDurations(
        fastWalkingDuration: Double,
        trotDuration: Double,
        canterDuration: Double,
        toltDuration: Double
    ) {
        gaitDurations["walk"] = fastWalkingDuration
        gaitDurations["trot"] = trotDuration
        gaitDurations["canter"] = canterDuration
        gaitDurations["tolt"] = toltDuration
    }

    fun updateSpeed(speed: Double) {
        // Save it
        currentSpeed = speed
        speedSamples.add(speed)
    }

    /**
     * Minute 0 in phase 1 is the training start; it returns early, so it never also triggers an
     * interval summary.
     */
    fun onPhaseChanged(newMinutes: Int, newPhase: Int) {
        minutes = newMinutes
        phase = newPhase

        // Training started
        if (minutes == 0 && phase == 1) {
            speakIfEnabled(
                appContext.getString(R.string.audio_cue_training_started)
            )
            return
        }

        // Update index 0: announce on time intervals
        if (setting.updateOnIndex == 0 &&
            newMinutes % setting.intervalCount == 0.0 &&
            newPhase == 0
        ) {
            // In time mode, a summary is spoken only in phase 0 at minutes divisible by the
            // interval; for example, interval 5 matches minutes 0, 5 and 10.
            speakIfEnabled(buildSummaryText())
        }
    }

    /**
     * Fractional counts are floored; for example, 3.9 turns is spoken as 3.
     */
    fun setTurns(turnsX: Double, turnsY: Double) {
        this.turnsX = floor(turnsX).toInt()
        this.turnsY = floor(turnsY).toInt()
    }

    /**
     * Clears current and queued speech so the pause cue is not delayed behind an older summary.
     */
    fun announcePaused() {
        tts.stop()
        speakIfEnabled(
            appContext.getString(R.string.audio_cue_training_paused)
        )
    }

    fun announceResumed() {
        tts.stop()
        speakIfEnabled(
            appContext.getString(R.string.audio_cue_training_resumed)
        )
    }

    /**
     * Appends a newline-prefixed sentence for each enabled metric that has something to report, in
     * the order time, distance, current speed, average speed, turns and gait time.
     */
    private fun buildSummaryText(): String {
        var result = ""

        // --------------------------------------------------
        // TIME
        // --------------------------------------------------
        if (setting.timeMetric && minutes > 0) {
            val unit =
                if (minutes == 1) appContext.getString(R.string.general_minute)
                else appContext.getString(R.string.unit_minutes)

            result +=
                "\n" + appContext.getString(
                    R.string.audio_cue_time_sentence,
                    "$minutes $unit"
                )
        }

        // --------------------------------------------------
        // Distance
        // --------------------------------------------------

        if (setting.distanceMetric &&
            distance > 0
        ) {
            // The labels come from the chosen unit enums; the numbers are spoken as stored, with
            // no conversion in this method.
            val distanceUnit = DistanceLongUnit.chosen().fullLabel()

            result +=
                "\n" + appContext.getString(
                    R.string.gait_goal_status_update,
                    "$distance $distanceUnit"
                )
        }

        // --------------------------------------------------
        // Identify Speed Unit
        // --------------------------------------------------
        val speedUnit = SpeedUnit.chosen().fullLabel()
        // Floored like distance, so 12.38 is spoken as 12.3; a speed below 0.1 floors to 0 and is
        // skipped.
        val currentSpeedRounded =
            currentSpeed.toBigDecimal().setScale(1, RoundingMode.FLOOR).toDouble()

        // --------------------------------------------------
        // Current speed
        // --------------------------------------------------
        if (setting.currentSpeedMetric &&
            currentSpeedRounded > 0
        ) {
            result +=
                "\n" + appContext.getString(
                    R.string.audio_cue_current_speed_sentence,
                    "$currentSpeedRounded $speedUnit"
                )
        }

        // --------------------------------------------------
        // Average speed
        // --------------------------------------------------
        if (setting.averageSpeedMetric &&
            speedSamples.size > 0
        ) {
            // For example, samples of 10, 11 and 12.5 give 11.17, which is floored to 11.1.
            val averageSpeedRaw = speedSamples.sum() / speedSamples.size

            // Round to 1 decimal place
            val averageSpeedRounded = averageSpeedRaw
                .toBigDecimal()
                .setScale(1, RoundingMode.FLOOR)
                .toDouble()

            if (averageSpeedRounded > 0) {
                result +=
                    "\n" + appContext.getString(
                        R.string.audio_cue_average_speed_sentence,
                        "$averageSpeedRounded $speedUnit"
                    )
            }
        }

        // --------------------------------------------------
        // Turns count
        // --------------------------------------------------
        if (setting.turnsMetric) {
            if (turnsX > 0 || turnsY > 0) {
                result +=
                    "\n" + appContext.getString(
                        R.string.audio_cue_turns_sentence,
                        turnsX.toString(),
                        turnsY.toString()
                    )
            }
        }

        // --------------------------------------------------
        // Gait time
        // --------------------------------------------------
        if (setting.gaitTimeMetric && !isGaitTimeHidden) {
            var gaitTimes = ""

            // mutableMapOf keeps insertion order, so gaits are spoken as walk, trot, canter, then
            // tolt.
            gaitDurations.forEach { (gait, durationSeconds) ->
                val minutes = (durationSeconds / 60).toInt()

                // This local minutes shadows the field and counts whole minutes only: 150 seconds
                // gives 2, while 59 seconds gives 0 and the gait is left out.
                if (minutes <= 0) return@forEach
                // Tolt is spoken only when the announcer was built with showTolt.
                if (gait == "tolt" && !showTolt) return@forEach

                val label = when (gait) {
                    "walk" -> appContext.getString(horse.schvung.equilab.R.string.horse_gait_walk)
                    "trot" -> appContext.getString(horse.schvung.equilab.R.string.horse_gait_trot)
                    "canter" -> appContext.getString(horse.schvung.equilab.R.string.horse_gait_canter)
                    "tolt" -> appContext.getString(horse.schvung.equilab.R.string.horse_gait_tolt)
                    else -> appContext.getString(horse.schvung.equilab.R.string.horse_gait_tolt)
                }

                val phrase = appContext.getString(
                    R.string.audio_cue_gait_time_sentence,
                    minutes,
                    label
                )

                // The first gait phrase is wrapped in the status-update sentence; later ones are
                // appended after the localized word for "and".
                if (gaitTimes.isEmpty()) {
                    gaitTimes = appContext.getString(
                        R.string.gait_goal_status_update,
                        phrase
                    )
                } else if (gait == "tolt" && showTolt || gait != "tolt") {
                    gaitTimes += " ${appContext.getString(R.string.audio_cue_and)} $phrase"
                }
            }

            result += "\n" + gaitTimes
        }

        return result
    }

    private fun speakIfEnabled(message: String) {
        // Re-reads the saved setting on each call, so turning audio feedback off takes effect at
        // once, unlike the other flags.
        if (!ready || !LanneTroSetting.getSavedSetting().audioFeedback) return

        UiThreadUtil.runOnUiThread {
            speakMessage(
                message
            )
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun handleFocusChange(focusChange: Int) {
        // Any focus loss, temporary or permanent, stops current and queued speech; regaining focus
        // does not resume it.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {}
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> tts.stop()

            AudioManager.AUDIOFOCUS_LOSS -> tts.stop()
        }
    }

    /**
     * Routes speech to the music stream and queues it behind any utterance still playing; the
     * utterance id is the current time in milliseconds.
     */
    private fun speakMessage(message: String) {
        val bundle = Bundle().apply {
            putInt(
                TextToSpeech.Engine.KEY_PARAM_STREAM,
                AudioManager.STREAM_MUSIC
            )
        }

        // Request audio focus before speaking
        val result = audioManager.requestAudioFocus(focusRequest)

        // If focus is denied, the message is dropped, not retried.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            tts.speak(
                message,
                TextToSpeech.QUEUE_ADD,
                bundle,
                Date().time.toString()
            )
        }
    }

    override fun onStart(utteranceId: String?) {}

    /**
     * Releases focus after each utterance so other audio can resume, then runs the finish callback
     * if one was set.
     */
    override fun onDone(utteranceId: String?) {
        audioManager.abandonAudioFocusRequest(focusRequest)
        onFinished?.invoke()
    }

    override fun onError(utteranceId: String?) {
        audioManager.abandonAudioFocusRequest(focusRequest)
        onFinished?.invoke()
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        super.onStop(utteranceId, interrupted)
    }

    @SuppressLint("SwitchIntDef")
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // An unsupported or missing language is reported as a non-fatal error and leaves ready
            // false, so the announcer stays silent for its lifetime.
            val result = tts.setLanguage(resolveLocale())
            // Checks support
            if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
                CrashReporter.recordNonFatal(Throwable("The Language specified is not supported!"))
            } else {
                tts.setOnUtteranceProgressListener(this)
                ready = true
            }
        } else {
            CrashReporter.recordNonFatal(Throwable("Failed to initialization Text To Speech!"))
        }
    }

    companion object {
        /**
         * Lower-case language codes matched against the app language; anything else is spoken in
         * English.
         */
        val supportedLanguages = listOf(
            "ar",
            "da",
            "de",
            "en",
            "es",
            "fr",
            "it",
            "ja",
            "nb",
            "nl",
            "pl",
            "pt",
            "sv"
        )
    }
}
