package horse.schvung.equilab.reactActivities

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.AfterTrainingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import training.Training
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TrainingSummaryActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    @Test fun aSavedTrainingIsShownAndItsOwnerCanDuplicateAndDeleteIt() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("summary-${UUID.randomUUID()}@example.com", "secret123")
        idle()
        val uid = auth.currentUser!!.uid
        val training = Training(id = "summary-$uid", user = uid, date = Timestamp.now())
        Training.documentRef(training.id).set(training)
        idle()

        val intent = TrainingSummaryActivity.newTrainingIntent(RuntimeEnvironment.getApplication(), training.id, uid, false, false)
        val controller = Robolectric.buildActivity(TrainingSummaryActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()
        val shown = texts(activity.window.decorView).joinToString("\n")
        assertTrue(shown, shown.contains("TrainingSummary") && shown.contains("trainingId: ${training.id}"))
        val menu = activity.findViewById<Toolbar>(R.id.training_toolbar).menu
        assertTrue(menu.findItem(R.id.menu_delete).isVisible && !menu.findItem(R.id.menu_report).isVisible)

        menu.performIdentifierAction(R.id.menu_duplicate, 0)
        val duplicate = shadowOf(activity).nextStartedActivity
        assertEquals(AfterTrainingActivity::class.java.name, duplicate.component!!.className)
        assertTrue(duplicate.getStringExtra("17141315")!!.contains(training.id))

        menu.performIdentifierAction(R.id.menu_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(123, shadowOf(activity).resultCode)
        assertEquals(training.id, shadowOf(activity).resultIntent.getStringExtra("trainingId"))
        assertTrue(activity.isFinishing)
    }
}
