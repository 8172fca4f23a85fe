/*
 * Robolectric tests that drive the developer settings screen as a user would: typing the unlock
 * code into SettingsActivity's promo-code dialog, toggling the dev menu's switches and buttons,
 * replaying the mock training through a ride recording, and overriding a feature flag and an
 * experiment from their pickers. Each test signs in a new Firebase user before building any
 * activity. A screen is reached by popping the intent a click started and building that activity
 * by hand, since Robolectric records started intents rather than launching them. AppPrefs,
 * MockSettings, flag values and experiments outlive a single test, so each test that changes them
 * sets them back at its end.
 */
package horse.schvung.equilab.settings

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.lannetro.AppPrefs
import app.lannetro.MockSettings
import app.lannetro.signInNewUser
import app.sensing.LocationHub
import com.facebook.react.bridge.Arguments
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.endRide
import horse.schvung.equilab.duringTraining.recordRide
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DevSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun theDevMenuOpensByItsCodeAndItsSwitchesSetWhatTheCodeReads() {
        // Signing out first makes the account created next the current user, whatever an earlier
        // test left signed in.
        FirebaseAuth.getInstance().signOut()
        // A random address keeps accounts from colliding across tests; .result is read at once,
        // which requires the task to be complete when the call returns.
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("dev-${UUID.randomUUID()}@example.com", "secret1").result.user!!.uid
        // An id-only UserData is enough for these screens to find a cached user for this uid.
        DataCache.getInstance().saveUserData(UserData(id = uid))
        // Starting hidden lets the assert after the dialog show that the code turned the menu on.
        AppPrefs.showDevMenu = false
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val list = controller.get().binding.settingListLinear
        // Returns the first direct child of the list whose settingsTitle text equals the title;
        // first throws if none matches, so a missing row fails the test at the lookup.
        fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingsTitle).text == title }

        row(app.getString(R.string.settings_promo_code)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.text)!!.setText("EquilabIsMagic")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs posted main-thread work so the positive button's handling is done before the
        // preference is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppPrefs.showDevMenu)
        // The Dev Settings row is looked up only after this pause and resume with the flag on.
        controller.pause().resume()

        row("Dev Settings").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DevSettingsActivity::class.java.name, started.component!!.className)
        val dev = Robolectric.buildActivity(DevSettingsActivity::class.java, started).setup().get()
        val testTraining = dev.findViewById<Switch>(R.id.testAssetEnabled)
        // Setting the opposite of the current value, whatever it was, shows the switch writes
        // MockSettings.useTestTraining through.
        testTraining.isChecked = !MockSettings.useTestTraining
        assertEquals(testTraining.isChecked, MockSettings.useTestTraining)
        testTraining.isChecked = false // the setting is kept for the tests that record a ride

        dev.findViewById<TextView>(R.id.recurringBuyScreen).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // the token button fetches the installation's token
        dev.findViewById<View>(R.id.copyInstallationAuthToken).performClick()
        // Lets the token fetch complete and post its toast before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Installation auth token "))
        AppPrefs.showDevMenu = false
    }

    /**
     * Enables the mock training in the dev menu, starts a dressage training through the React
     * navigation module on the start tab, records a ride and checks the latitudes the recorder
     * holds.
     */
    @Test fun theMockTrainingReplaysItsRecordedRideThroughTheRecording() {
        signInNewUser()
        val dev = Robolectric.buildActivity(DevSettingsActivity::class.java).setup().get()
        // The default training in the spinner must be the item with exactly this id.
        assertEquals("7ui1PHDn05Y0cQ0NYHbG", dev.findViewById<Spinner>(R.id.spinnerChooseTraining).selectedItem)
        dev.findViewById<Switch>(R.id.testAssetEnabled).isChecked = true
        try {
            // the start tab's React view starts a training
            val tab = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.START)).setup().get()
            // The React context is taken only after the tab is built; !! fails the test if no
            // context exists yet.
            val react = (app as App).reactNativeHost.reactInstanceManager.currentReactContext!!
            react.onHostResume(tab)
            // Clears earlier starts so the next pop returns the intent from
            // saveTrainingAndOpenPicker.
            shadowOf(app).clearNextStartedActivities()
            // Passes a one-element array holding the dressage type id, with the seven remaining
            // arguments null.
            react.getNativeModule(NativeNavigationModule::class.java)!!.saveTrainingAndOpenPicker(
                Arguments.makeNativeArray(listOf(TrainingType.Dressage.id)), null, null, null, null, null, null, null)
            assertEquals(TabActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

            recordRide(seconds = 0)
            val latitudes = LocationHub.recorder.locations.map { it.latitude }
            // At least ten points, with the smallest and largest latitude each checked to within
            // 1e-6 degrees.
            assertTrue(latitudes.size >= 10)
            assertEquals(57.70003, latitudes.min(), 1e-6)
            assertEquals(57.7003, latitudes.max(), 1e-6)
        } finally {
            endRide() // stops the replay too
            // Reset directly, because the dev screen's switch was left on.
            MockSettings.useTestTraining = false
        }
    }

    @Test fun aFlagAndAnExperimentPickedInTheDevMenuChangeWhatTheAppReads() {
        signInNewUser()
        DataCache.getInstance().saveUserData(UserData(id = FirebaseAuth.getInstance().currentUser!!.uid))
        FeatureFlag.SMARTWATCH.setValue(null)
        val dev = Robolectric.buildActivity(DevSettingsActivity::class.java).setup().get()
        // Opens the state selector inside the row with the given view id and clicks the list item
        // at that position; the dialog is a platform android.app.AlertDialog, not the androidx one
        // cast to elsewhere.
        fun pick(row: Int, item: Int) {
            dev.findViewById<View>(row).findViewById<View>(R.id.buttonStateSelector).performClick()
            shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(item)
        }
        try {
            // Flag rows use this number plus the flag's ordinal as view id; item 0 turns the flag
            // on, item 1 enables the experiment, and item 2 on each restores the default.
            pick(20220614 + FeatureFlag.SMARTWATCH.ordinal, 0)
            pick(20230510, 1)
            assertTrue(FeatureFlag.SMARTWATCH.enabled())
            assertTrue(Experiments.TrialReminder().isEnabled())
            // A freshly built settings list shows the wear OS row once the flag reads on.
            val hub = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().binding.settingListLinear
            assertTrue((0 until hub.childCount).any {
                hub.getChildAt(it).findViewById<TextView>(R.id.settingsTitle).text == app.getString(R.string.general_wear_os)
            })

            // the default follows Remote Config again
            pick(20220614 + FeatureFlag.SMARTWATCH.ordinal, 2)
            pick(20230510, 2)
            assertFalse(FeatureFlag.SMARTWATCH.enabled())
            assertFalse(Experiments.TrialReminder().isEnabled())
        } finally {
            // Clears both overrides even if an assertion failed.
            FeatureFlag.SMARTWATCH.setValue(null)
            Experiments.resetAllExperiments()
        }
    }
}
