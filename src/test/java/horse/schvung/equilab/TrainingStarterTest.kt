/*
 * Checks the path from the start tab's training request to a started recording. A new user is
 * signed in, and the tabs are built on the start fragment. A training intent is then delivered for
 * a random horse, with the Dressage type, an unknown type id, a planned item and a note. Depending
 * on permissions, sensors and power-saving mode, a dialog appears first. The tests answer it and
 * look at the dialogs, the Firestore record and the started DuringTrainingActivity. Polling idles
 * the main looper and sleeps between tries.
 */
package horse.schvung.equilab

import android.Manifest
import android.content.DialogInterface
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.lannetro.AppUtils
import app.lannetro.signInNewUser
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.duringTraining.DuringTrainingActivity
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TrainingStarterTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Tries up to 100 times, idling the looper and sleeping 50 ms between tries. It returns the
     * first non-null value, or null after about 5 s.
     */
    private fun <T> poll(what: () -> T?): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** The start tab's React screen asks for a training: horse, types, planned item. */
    private fun startFromTheStartTab(horseId: String, vararg granted: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)): TabActivity {
        signInNewUser()
        // Notifications are always granted; location is granted only when it is among granted,
        // which is its default.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, *granted)
        val controller = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.START)).setup()
        // Clears intents started while the tabs were set up, so later reads see only those the
        // training start causes.
        shadowOf(app).clearNextStartedActivities()
        // The unknown type id must be dropped, and the calendar id is derived from the horse id so
        // the started extras can be matched.
        controller.newIntent(TabActivity.createTrainingIntent(app, horseId,
            arrayListOf(TrainingType.Dressage.id, "no-such-type"), "planned-$horseId", "a note", null, null, null, null))
        return controller.get()
    }

    /**
     * Matches only a showing AlertDialog whose message equals the given string resource.
     */
    private fun latestDialog(text: Int): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(text) }

    @Test
    fun aDeniedLocationPermissionAndMissingSensorsEachGetTheirAnswer() {
        // the rider allows the app's question, then denies the system's: the way to the settings is shown
        val tabs = startFromTheStartTab("horse-${UUID.randomUUID()}", granted = arrayOf())
        // With location not granted, the app's own question comes first; pressing its positive
        // button leads to the system request.
        poll { latestDialog(R.string.permission_pre_request_location_permission_message) }!!
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the system permission request that the positive button starts.
        val request = poll { shadowOf(tabs).lastRequestedPermission }!!
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Feeds back a denial for the request's own code and permissions, as Android would.
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val settings = poll { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals(app.getString(R.string.permission_location_denied_message), shadowOf(settings).message)

        // a phone without motion sensors: the rider is told, and Firestore learns which are missing
        startFromTheStartTab("horse-${UUID.randomUUID()}")
        // No sensors were added in this test, so the missing-sensors dialog is expected.
        val dialog = poll { latestDialog(R.string.start_training_dialog_text_missing_sensors) }
        assertNotNull("missing sensors dialog", dialog)
        val info = UserData.documentRef(AppUtils.getCurrentUserId()!!).get().result.get("_info")
        // The gravity, magnetic and linear acceleration sensors are each recorded as absent; the
        // accelerometer is not part of this map.
        assertEquals(mapOf("gravity_sensor" to false, "magnetic_sensor" to false, "linear_sensor" to false), info)
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining the dialog starts no activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun powerSavingIsShownThenTheTrainingStartsWithItsHorseAndTypes() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Adding all four sensors leaves power-saving as the only question before the start.
        listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER)
            .forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        // The finally block turns power-saving off again even when an assertion fails.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        try {
            startFromTheStartTab("horse-${UUID.randomUUID()}")
            val dialog = poll { latestDialog(R.string.start_training_dialog_text_powermode_enabled) }
            assertNotNull("power-saving dialog", dialog)
            // Nothing starts while the power-saving dialog waits for an answer.
            assertEquals(null, shadowOf(app).nextStartedActivity)
            dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val started = poll { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DuringTrainingActivity::class.java.name } }
            assertNotNull("DuringTrainingActivity started", started)
            // the chosen horse, the known types and the planned item go with the training
            assertEquals(hashMapOf(TrainingType.Dressage.id to true), started!!.getSerializableExtra("TrainingTypes"))
            assertEquals("a note", started.getStringExtra("NoteWriten"))
            // The calendar id is planned- plus the horse id, so this ties the started horse to the
            // one requested.
            assertEquals("planned-" + started.getStringExtra("ChosenHorse"), started.getStringExtra("CalendarId"))
        } finally {
            shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(false)
        }
    }
}
