package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.network.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** J30: the safety tracking switch of the settings view is kept and shown the next time the view opens. */
@RunWith(RobolectricTestRunner::class)
class LiveTrackingSettingsJobTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun rootView(view: View): ReactRootView? = view as? ReactRootView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rootView(g.getChildAt(it)) } }

    private fun open() = Robolectric.buildActivity(LiveTrackingSettingsActivity::class.java,
        Intent(app, LiveTrackingSettingsActivity::class.java).putExtra("liveTrackingIsEnabled", false)).setup().get()
        .let { rootView(it.window.decorView)!!.appProperties!! }

    @Test
    fun switchIsKept() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        assertEquals(uid, open().getString("userId"))
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        module.setLiveTracking(true)
        assertEquals(true, open().getBoolean("liveTrackingEnabled"))
        module.setLiveTracking(false)
        assertEquals(false, open().getBoolean("liveTrackingEnabled"))
    }
}
