/*
 * Tests the spoken feedback of LanneTroAnnouncer. Settings are saved through the React bridge
 * module and read back by LanneTroSetting.getSavedSetting. The announcer speaks through a
 * Robolectric-shadowed TextToSpeech, and the tests inspect its last spoken text. announcer()
 * builds the announcer and then reports the engine ready, before any phase change is expected to
 * speak.
 */
package app.lannetro

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.DistanceLongUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanneTroAnnouncerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Saves through the Bundle-to-React-map form, so the round trip checked against
     * getSavedSetting covers the conversion as well as the storage.
     */
    private fun save(setting: LanneTroSetting) =
        ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(app))
            .saveLanneTroSetting(Arguments.fromBundle(setting.toBundle()))

    private fun announcer(): Pair<LanneTroAnnouncer, TextToSpeech> {
        // English must be registered as available before the announcer creates its engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        val announcer = LanneTroAnnouncer(app, false, false)
        // The announcer creates the engine itself, and the shadow keeps the last one built.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // the phone's speech engine reports that it is ready
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return announcer to tts
    }

    @Test fun theCoachKeepsItsSettingsAndAnnouncesATrainingsFigures() {
        val setting = LanneTroSetting(audioFeedback = true, intervalCount = 5.0, distanceMetric = true)
        save(setting)
        assertEquals(setting, LanneTroSetting.getSavedSetting())

        val (announcer, tts) = announcer()
        // The test expects 3.47 to be spoken as 3.4, that is, one decimal and not rounded up.
        announcer.addDistance(3.47)
        // Five minutes is a multiple of intervalCount 5.0, so an announcement is due.
        announcer.onPhaseChanged(5, 0)
        // Any speech posted to the main looper runs before the spoken text is read.
        shadowOf(Looper.getMainLooper()).idle()
        val spoken = shadowOf(tts).lastSpokenText
        assertTrue(spoken, spoken.contains("Time 5 minutes"))
        assertTrue(spoken, spoken.contains("3.4 ${DistanceLongUnit.chosen().fullLabel()}"))
    }

    @Test fun aSilencedCoachOrAnOffIntervalSaysNothing() {
        save(LanneTroSetting(audioFeedback = true, intervalCount = 5.0))
        val (announcer, tts) = announcer()
        // Four minutes is not at the 5-minute interval, so nothing may be spoken.
        announcer.onPhaseChanged(4, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(tts).lastSpokenText)

        // audioFeedback is turned off after the announcer already exists. The test expects this to
        // silence both the interval announcement and announcePaused.
        save(LanneTroSetting(audioFeedback = false, intervalCount = 5.0))
        announcer.onPhaseChanged(5, 0)
        announcer.announcePaused()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(tts).lastSpokenText)
    }
}
