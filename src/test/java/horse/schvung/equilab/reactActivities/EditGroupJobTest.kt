package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.settings.LocationPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** J34: creating a group, the React view asks for a place; the picker's choice reaches the view's properties. */
@RunWith(RobolectricTestRunner::class)
class EditGroupJobTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rootView(view: View): ReactRootView? = view as? ReactRootView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rootView(g.getChildAt(it)) } }

    @Test
    fun groupPlaceFromPicker() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val edit = Robolectric.buildActivity(EditGroupActivity::class.java, EditGroupActivity.createIntent(app)).setup().get()
        val root = rootView(edit.window.decorView)!!
        assertEquals(uid, root.appProperties!!.getString("userId"))

        App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(NativeNavigationModule::class.java)!!
            .updateGroupLocation(Arguments.makeNativeMap(mapOf("latitude" to 59.86, "longitude" to 17.64)))
        val open = shadowOf(edit).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, open.intent.component!!.className)

        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, open.intent).setup().get()
        idle()
        picker.findViewById<View>(R.id.confirm_button).performClick()
        val deadline = System.currentTimeMillis() + 5000
        while (!picker.isFinishing && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent
        assertEquals(59.86, chosen.getDoubleExtra("latitude", 0.0), 1e-6)

        shadowOf(edit).receiveResult(open.intent, Activity.RESULT_OK, chosen)
        val location = root.appProperties!!.getBundle("location")!!
        assertEquals(17.64, location.getDouble("longitude"), 1e-6)
        assertTrue(location.containsKey("address"))
    }
}
