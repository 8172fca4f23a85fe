package horse.schvung.equilab.settings

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.reactActivities.RecordPromotionActivity
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.social.HorseProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** J32: a signed-in rider adds a horse, which opens its profile; an unnamed new horse is not written. */
@RunWith(RobolectricTestRunner::class)
class HorseJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var uid: String

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().signOut()
        val result = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result
        uid = result.user!!.uid
        DataCache.instance().saveUserData(UserData(id = uid))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun addHorseOpensItsProfile() {
        val edit = Robolectric.buildActivity(EditHorseActivity::class.java, Intent(app, EditHorseActivity::class.java)).setup().get()
        edit.findViewById<android.widget.EditText>(R.id.horsesettings_name).setText("  blaze ")
        edit.findViewById<android.view.View>(R.id.saveButton).performClick()
        idle()

        // The record promotion starts on top of the new horse's profile.
        assertEquals(RecordPromotionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val profile = shadowOf(app).nextStartedActivity
        assertEquals(HorseProfileActivity::class.java.name, profile.component!!.className)
        val horseId = profile.getStringExtra("horseID")!!
        assertEquals(uid, profile.getStringExtra("ownerID"))
        val doc = (FirebaseFirestore.getInstance().document("horses/$horseId").get()).result
        assertEquals("Blaze", doc.getString("name"))
        assertEquals(true, (FirebaseFirestore.getInstance().document("users/$uid").get()).result.get("horses.$horseId"))
        assertTrue(edit.isFinishing)

        val shown = Robolectric.buildActivity(HorseProfileActivity::class.java, profile).setup().get()
        idle()
        assertEquals("Blaze", shown.findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.horse_profile_collapsingtoolbar).title)
    }

    @Test
    fun newHorseWithoutNameAsksAndWritesNothing() {
        val edit = Robolectric.buildActivity(EditHorseActivity::class.java, Intent(app, EditHorseActivity::class.java)).setup().get()
        edit.findViewById<android.view.View>(R.id.saveButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(app).nextStartedActivity == null)
        // The negative button leaves without adding the horse.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(edit.isFinishing)
        assertFalse((FirebaseFirestore.getInstance().document("users/$uid").get()).result.data?.containsKey("horses") == true)
    }
}
