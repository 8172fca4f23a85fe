package horse.schvung.equilab.reactActivities

import android.os.Looper
import android.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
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
import java.util.UUID

/** J36: a trail's details; its owner deletes it, another rider may only report it. */
@RunWith(RobolectricTestRunner::class)
class TrailDetailsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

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
}
