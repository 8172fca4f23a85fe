/*
 * Exercises trail screens and the React navigation module under Robolectric with Firebase. The
 * owner test deletes a stored trail through the toolbar and its confirm dialog, then checks the
 * document, the onTrailDeleted event and that the screen closes; the other-rider test checks only
 * the menu. The ride test writes a two-point trail file, has the module save a training with it,
 * follows the started intents to the recording screen and waits for its map to draw the trail. The
 * last test opens the filter, trim and link screens through the module and checks what each
 * receives and sends back.
 */
package horse.schvung.equilab.reactActivities

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import app.lannetro.signInNewUser
import app.training2.TrainingManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import horse.schvung.equilab.duringTraining.DuringTrainingActivity
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.tabs.TabActivity
import android.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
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
import java.io.File
import java.util.UUID

/** A trail's details; its owner deletes it, another rider may only report it. */
@RunWith(RobolectricTestRunner::class)
class TrailDetailsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Signs out first so the new account becomes the current user; the random address keeps
     * accounts apart across runs.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().signOut()
        return FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
    }

    private fun menu(activity: TrailDetails) = activity.findViewById<Toolbar>(R.id.react_base_toolbar).menu

    @Test
    fun ownerDeletesTrail() {
        val uid = signIn()
        val trail = "tr-${UUID.randomUUID()}"
        db.document("trails/$trail").set(mapOf("id" to trail, "ownerId" to uid))
        val details = Robolectric.buildActivity(TrailDetails::class.java,
            TrailDetails.createIntent(app, trail, uid, "t1", "notification")).setup().get()
        // Delete only asks for confirmation. The positive button of the latest dialog carries out
        // the deletion, and idling the main looper lets it and the event reach their listeners.
        menu(details).performIdentifierAction(R.id.menu_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(db.document("trails/$trail").get().result.exists())
        val events = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!.emittedEvents
        assertTrue(events.any { it.first == "onTrailDeleted" })
        assertTrue(details.isFinishing)
    }

    @Test
    fun otherRiderCanOnlyReport() {
        signIn()
        val details = Robolectric.buildActivity(TrailDetails::class.java,
            TrailDetails.createIntent(app, "tr-x", "someone-else", "t1", null)).setup().get()
        assertNull(menu(details).findItem(R.id.menu_delete))
        assertNotNull(menu(details).findItem(R.id.menu_report))
    }

    /** A downloaded trail is ridden: the view starts a training with it, and the recording screen draws the trail. */
    @Test
    fun rideADownloadedTrail() {
        signInNewUser()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Registers four sensor types with the shadow sensor manager; without them a
        // default-sensor lookup returns null.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER)
            .forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        val trail = "tr-${UUID.randomUUID()}"
        // The file holds two points, and they become the two points of the single polyline checked
        // at the end.
        File(app.filesDir, "trails/$trail").apply { mkdirs() }.resolve("locations.json").writeText("""[
            {"time":1.0,"lat":57.7,"lon":11.9,"altitude":0.0,"accuracy":4.0,"gait":1.0,"speed":2.0},
            {"time":2.0,"lat":57.71,"lon":11.91,"altitude":0.0,"accuracy":4.0,"gait":1.0,"speed":2.0}]""")

        val tab = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.START)).setup()
        val react = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
        // Resuming the host with the tab activity gives the React context a current activity to
        // start screens from.
        react.onHostResume(tab.get())
        // Clears earlier starts so that the next started activity is the one the module opens.
        shadowOf(app).clearNextStartedActivities()
        react.getNativeModule(NativeNavigationModule::class.java)!!.saveTrainingAndOpenPicker(
            Arguments.makeNativeArray(listOf(TrainingType.Dressage.id)), null, null, null, null, null, trail, true)
        // Delivers the started intent to the tab activity as a new intent; the recording screen is
        // then awaited below.
        tab.newIntent(shadowOf(app).nextStartedActivity)
        var ride: android.content.Intent? = null
        // Polls for up to ten seconds. Each round idles the main looper, takes the next started
        // activity and keeps it only if it is the recording screen, so any other start is consumed
        // and dropped. It then sleeps 20 ms to give work off the main thread time to run.
        val deadline = System.currentTimeMillis() + 10000
        while (ride == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            ride = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DuringTrainingActivity::class.java.name }
            Thread.sleep(20)
        }
        assertEquals(trail, ride!!.getStringExtra("trailId"))
        try {
            val during = Robolectric.buildActivity(DuringTrainingActivity::class.java, ride).setup().get()
            var map: GoogleMap? = null
            (during.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
            val end = System.currentTimeMillis() + 5000
            while (map?.polylines.isNullOrEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals(2, map!!.polylines.single().options.points.size)
        } finally {
            // Stops the training service and resets the training manager whether or not the
            // assertions passed, so later tests do not start with this training still running.
            App.instance().trackTrainingHandler?.clearListenersAndStopService()
            App.instance().clearTrainingState()
            TrainingManager.phase = TrainingManager.TrainingPhase.Unknown
            TrainingManager.setTrainingId(null)
        }
    }

    /** From the trail list's view: the filter screen gets the chosen filters, trimming and unlinking tell the view. */
    @Test
    fun filterTrimAndLinkFromTheReactViews() {
        signIn()
        val list = Robolectric.buildActivity(TrailListActivity::class.java, TrailListActivity.createIntent(app)).setup().get()
        val react = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
        react.onHostResume(list)
        val nav = react.getNativeModule(NativeNavigationModule::class.java)!!
        // Consumes the next started activity, checks its class and builds it, so each navigation
        // call must start exactly the expected screen next.
        fun open(type: Class<out android.app.Activity>): android.app.Activity {
            val next = shadowOf(app).nextStartedActivity
            assertEquals(type.name, next.component!!.className)
            return Robolectric.buildActivity(type, next).setup().get()
        }

        nav.openFilterTrails(Arguments.makeNativeMap(mapOf("ground" to "gravel")))
        val filter = open(FilterTrailsActivity::class.java)
        // The filters passed as a map reach the filter screen's React root as the
        // initialFilterParameters bundle.
        assertEquals("gravel", rootView(filter.window.decorView)!!.appProperties!!.getBundle("initialFilterParameters")!!.getString("ground"))

        nav.openTrimTrail("t1")
        open(TrimTrailActivity::class.java).findViewById<android.view.View>(R.id.save_button).performClick()
        // The payload of the latest onTrailTrimmingDoneClick event must carry the trimmed
        // training's id, here t1.
        assertEquals("t1", (react.emittedEvents.last { it.first == "onTrailTrimmingDoneClick" }.second as ReadableMap).getString("trainingId"))

        nav.openLinkTrail("t1")
        // Counts the events so far, so that only those sent after the clear click are searched.
        val events = react.emittedEvents.size
        open(LinkTrailActivity::class.java).findViewById<android.view.View>(R.id.clear_button).performClick()
        assertTrue(react.emittedEvents.drop(events).any { it.first == "onClearTrailLinkClick" })
    }
}
