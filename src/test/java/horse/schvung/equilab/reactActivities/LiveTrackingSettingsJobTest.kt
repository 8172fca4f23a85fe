/*
 * Checks under Robolectric that the live-tracking settings screen gives its React view the
 * signed-in user's id and the stored safety-tracking and no-movement switches, and that both kinds
 * of friend push lead to the social tab and the friend's tracking. Every read goes through open(),
 * which builds a fresh settings activity and returns its React root's launch properties. A value
 * set through the React communicator module therefore shows only on the next open. The switch
 * tests always write through the module first and then read back through open().
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.network.App
import app.lannetro.launchMain
import app.lannetro.signInNewUser
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The safety tracking switch of the settings view is kept and shown the next time the view opens. */
@RunWith(RobolectricTestRunner::class)
class LiveTrackingSettingsJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a new settings activity on each call, started with liveTrackingIsEnabled false, and
     * runs it through setup() to the resumed state. It returns the React root's appProperties, so
     * a switch read as true must come from the stored value rather than from that extra.
     */
    private fun open() = Robolectric.buildActivity(LiveTrackingSettingsActivity::class.java,
        Intent(app, LiveTrackingSettingsActivity::class.java).putExtra("liveTrackingIsEnabled", false)).setup().get()
        .let { rootView(it.window.decorView)!!.appProperties!! }

    @Test
    fun switchIsKept() {
        FirebaseAuth.getInstance().signOut()
        // A random address gives a fresh account on each run, and its uid is what the screen must
        // pass as userId.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        assertEquals(uid, open().getString("userId"))
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        // Each set is followed by a fresh open(), so the read of false shows the value is
        // overwritten and not only set once.
        module.setLiveTracking(true)
        assertEquals(true, open().getBoolean("liveTrackingEnabled"))
        module.setLiveTracking(false)
        assertEquals(false, open().getBoolean("liveTrackingEnabled"))
    }

    /** The view's no-movement switch is kept where the view and the trainings read it. */
    @Test
    fun noMovementAlarmIsKept() {
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        module.setNoMovementAlarm(false)
        assertEquals(false, open().getBoolean("noMovementNotificationEnabled"))
        module.setNoMovementAlarm(true)
        assertEquals(true, open().getBoolean("noMovementNotificationEnabled"))
        // Sets the no-movement alarm flag back to null after the checks, leaving it unset for
        // whatever runs next.
        FeatureFlag.NO_MOVEMENT_ALARM.setValue(null)
    }

    /** A friend's safety tracking and a safety contact's no-movement push open the social tab and the friend's tracking. */
    @Test
    fun pushesOpenTheFriendsTracking() {
        signInNewUser()
        for (type in listOf("liveTracking", "safetyContactNoMovement")) {
            val started = launchMain(Intent(app, MainActivity::class.java).putExtra("notificationId", type).putExtra("userId", "u2"))
            assertEquals(listOf(TabActivity::class.java.name, LiveTrackingActivity::class.java.name), started.map { it.component!!.className })
            assertEquals(TabFragment.SOCIAL.tag, started[0].getStringExtra("intent_chosen_tab"))
            assertEquals("u2", started[1].getBundleExtra("postContentMap")!!.getString("friendsId"))
        }
    }
}
