/*
 * Robolectric tests for screens reached from SettingsActivity and for the guide to running in the
 * background: joining the research group, the guide's text for a phone model, the fit settings'
 * account request, the dialog shown when a training first starts on one phone maker, and pairing a
 * watch by code. A settings row is found by its title, the intent its click started is popped, and
 * that activity is built by hand. Work that finishes later is awaited with bounded loops that idle
 * the main looper and sleep. Shared state such as Build.MANUFACTURER, AppPrefs values and flag
 * values is put back in finally blocks where a test overrides it.
 */
package horse.schvung.equilab.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.lannetro.AppPrefs
import app.lannetro.signInNewUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.BackgroundInformationActivity
import horse.schvung.equilab.PhoneModel
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ExperimentalFeaturesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Turning the switch on stores the choice in AppPrefs and writes a join time to the user's
     * Firestore document; turning it off removes that field again.
     */
    @Test fun joiningTheResearchGroupFromSettingsIsKeptAndSaved() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("lab-${UUID.randomUUID()}@example.com", "secret1").result.user!!.uid
        DataCache.getInstance().saveUserData(UserData(id = uid))
        // Starting off lets the assert after the click show the switch set it.
        AppPrefs.researchGroup = false
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.binding.settingListLinear
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingsTitle).text == app.getString(R.string.settings_experimental_features) }
            .performClick()
        // The experimental-features row starts that screen; its intent is popped and the activity
        // is built from it.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ExperimentalFeaturesActivity::class.java.name, started.component!!.className)

        val screen = Robolectric.buildActivity(ExperimentalFeaturesActivity::class.java, started).setup().get()
        // performClick toggles the switch as a tap would.
        screen.findViewById<android.widget.Switch>(R.id.researchGroupSwitch).performClick()

        assertTrue(AppPrefs.researchGroup)
        // The document is read straight from Firestore, so the write must already be visible when
        // the click returns.
        assertNotNull(UserData.documentRef(uid).get().result.get("joinedResearchGroupAt"))
        // leaving it clears the dates
        screen.findViewById<android.widget.Switch>(R.id.researchGroupSwitch).performClick()
        // After the second click the field reads null, whether it was removed or set to null.
        assertNull(UserData.documentRef(uid).get().result.get("joinedResearchGroupAt"))
    }

    @Test fun theBackgroundGuideShowsTheStepsForItsPhone() {
        val screen = Robolectric.buildActivity(
            BackgroundInformationActivity::class.java,
            BackgroundInformationActivity.createIntent(app, PhoneModel.ONEPLUS)
        ).setup().get()
        // The body text must equal the resource for the phone model given in the intent.
        assertEquals(app.getString(R.string.permission_allow_equilab_in_background_oneplus), screen.findViewById<TextView>(R.id.body).text.toString())
    }

    /**
     * The fit switch turns the preference on at once and asks for an account; a cancelled answer
     * turns both off again.
     */
    @Test fun googleFitAsksForAnAccountAndACancelledRequestTurnsItOff() {
        signInNewUser()
        DataCache.getInstance().saveUserData(UserData(id = FirebaseAuth.getInstance().currentUser!!.uid))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.binding.settingListLinear
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingsTitle).text == app.getString(R.string.general_services) }
            .performClick()
        val fit = Robolectric.buildActivity(GoogleFitSettings::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val switch = fit.findViewById<Switch>(R.id.googleFitSwitch)
        // A new user starts with the switch off.
        assertFalse(switch.isChecked)

        switch.performClick()
        assertTrue(AppPrefs.googleFit)
        val request = shadowOf(fit).nextStartedActivityForResult
        // 123 is the request code the screen uses for its account chooser.
        assertEquals(123, request.requestCode)
        // the phone's account chooser is left without a choice
        shadowOf(fit).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // The cancelled result reverts both the switch and the stored preference.
        assertFalse(switch.isChecked)
        assertFalse(AppPrefs.googleFit)
    }

    @Test fun onAHuaweiPhoneTheFirstTrainingStartShowsHowToAllowTheBackground() {
        // Kept so it can be restored in finally, since the static field is shared by every later
        // test in the process.
        val maker = Build.MANUFACTURER
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
        try {
            signInNewUser()
            // False so the first training start still runs the phone check.
            AppPrefs.phoneModelCheck = false
            // Permissions and the gravity and linear-acceleration sensors are set up before the
            // start, so the training meets them present.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION).forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
            val tab = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.START)).setup()
            // Cleared so the pop after the dialog returns the guide and not the tab.
            shadowOf(app).clearNextStartedActivities()
            // newIntent hands a training intent to the running tab, with a random horse id and
            // only the dressage type.
            tab.newIntent(TabActivity.createTrainingIntent(app, "horse-${UUID.randomUUID()}",
                arrayListOf(TrainingType.Dressage.id), null, null, null, null, null, null))
            var dialog: AlertDialog? = null
            // Up to 100 rounds of idling plus a 20 ms sleep; takeIf keeps only a showing dialog
            // whose message is the background text, so other dialogs shown along the way are
            // passed over.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
                    it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.permissions_allow_in_background_phone_text)
                }
                if (dialog != null) break
                Thread.sleep(20)
            }
            // If no matching dialog appeared, dialog!! ends the test here.
            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val guide = shadowOf(app).nextStartedActivity
            assertEquals(BackgroundInformationActivity::class.java.name, guide.component!!.className)
            assertTrue(AppPrefs.phoneModelCheck)
            val screen = Robolectric.buildActivity(BackgroundInformationActivity::class.java, guide).setup().get()
            assertEquals(app.getString(R.string.permission_huawei_android_9), screen.findViewById<TextView>(R.id.body).text.toString())
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
            // Reset so a later test meets the check not yet done.
            AppPrefs.phoneModelCheck = false
        }
    }

    /**
     * A watch token stored with a pairing code gains the user's id once that code is typed into
     * the wear OS dialog, and the watch type is stored.
     */
    @Test fun aPairingCodeShownOnTheWatchLinksItToTheUser() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        DataCache.getInstance().saveUserData(UserData(id = uid))
        // the watch app has registered its token with the code it shows
        val code = UUID.randomUUID().toString().take(6)
        // document() with no path gives a new random id.
        val token = FirebaseFirestore.getInstance().collection("wearableTokens").document()
        token.set(mapOf("pairingCode" to code))
        // Makes the wear OS row appear in the settings list; setValue(null) in finally clears it.
        FeatureFlag.SMARTWATCH.setShow(true)
        try {
            val list = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().binding.settingListLinear
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.settingsTitle).text == app.getString(R.string.general_wear_os) }
                .performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.text)!!.setText(code)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The dialog is expected to close once pairing is done; up to 100 rounds of idling
            // plus a 50 ms sleep, about 5 s of sleeping.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!dialog.isShowing) break
                Thread.sleep(50)
            }
            assertFalse(dialog.isShowing)
            // The token document now names the signed-in user.
            assertEquals(uid, token.get().result.getString("userId"))
            assertEquals("wearOS", AppPrefs.watchType)
        } finally {
            FeatureFlag.SMARTWATCH.setValue(null)
        }
    }
}
