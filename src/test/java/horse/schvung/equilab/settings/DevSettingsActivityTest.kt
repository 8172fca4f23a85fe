package horse.schvung.equilab.settings

import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.lannetro.AppPrefs
import app.lannetro.MockSettings
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.reactActivities.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DevSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun theDevMenuOpensByItsCodeAndItsSwitchesSetWhatTheCodeReads() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("dev-${UUID.randomUUID()}@example.com", "secret1").result.user!!.uid
        DataCache.getInstance().saveUserData(UserData(id = uid))
        AppPrefs.showDevMenu = false
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val list = controller.get().binding.settingListLinear
        fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingsTitle).text == title }

        row(app.getString(R.string.settings_promo_code)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.text)!!.setText("EquilabIsMagic")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppPrefs.showDevMenu)
        controller.pause().resume()

        row("Dev Settings").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DevSettingsActivity::class.java.name, started.component!!.className)
        val dev = Robolectric.buildActivity(DevSettingsActivity::class.java, started).setup().get()
        val testTraining = dev.findViewById<Switch>(R.id.testAssetEnabled)
        testTraining.isChecked = !MockSettings.useTestTraining
        assertEquals(testTraining.isChecked, MockSettings.useTestTraining)
        testTraining.isChecked = false // the setting is kept for the tests that record a ride

        dev.findViewById<TextView>(R.id.recurringBuyScreen).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        AppPrefs.showDevMenu = false
    }
}
