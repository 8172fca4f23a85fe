package horse.schvung.equilab.social

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.network.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** J29: another rider's profile opens as the UserProfile component; its menu follows the friendship. */
@RunWith(RobolectricTestRunner::class)
class UserProfileJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rootView(view: View): ReactRootView? = view as? ReactRootView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rootView(g.getChildAt(it)) } }

    @Test
    fun friendsProfileBlockAndNavigate() {
        FirebaseAuth.getInstance().signOut()
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        val friend = "friend-${UUID.randomUUID()}"
        (db.document("users/$friend/relationships/$uid").set(mapOf("status" to "accepted", "userId" to friend))).result

        val controller = Robolectric.buildActivity(UserProfileReactActivity::class.java,
            UserProfileReactActivity.createIntent(app, friend)).setup()
        idle()
        val profile = controller.get()
        val props = rootView(profile.window.decorView)!!.appProperties!!
        assertEquals(friend, props.getString("profileUserId"))
        assertEquals(uid, props.getString("userId"))

        val menu = shadowOf(profile).optionsMenu
        assertTrue(menu.findItem(R.id.menu_remove_friend).isVisible)
        assertFalse(menu.findItem(R.id.menu_unblock).isVisible)

        // Blocking writes the viewer as blocker into both directions; the menu then offers unblock.
        shadowOf(profile).clickMenuItem(R.id.menu_block)
        val deadline = System.currentTimeMillis() + 5000
        while (!menu.findItem(R.id.menu_unblock).isVisible && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertTrue(menu.findItem(R.id.menu_unblock).isVisible)
        assertFalse(menu.findItem(R.id.menu_remove_friend).isVisible)
        assertEquals("blocked", (db.document("users/$uid/relationships/$friend").get()).result.getString("status"))

        // The React view asks the bridge for another rider's profile.
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        module.navigateToUserProfile("u3")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, next.component!!.className)
        assertEquals("u3", next.getStringExtra("userID"))
    }

    @Test
    fun ownProfileHasNoRelationshipMenu() {
        FirebaseAuth.getInstance().signOut()
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        val profile = Robolectric.buildActivity(UserProfileReactActivity::class.java,
            UserProfileReactActivity.createIntent(app, uid)).setup().get()
        idle()
        assertEquals(null, shadowOf(profile).optionsMenu.findItem(R.id.menu_block))
    }
}
