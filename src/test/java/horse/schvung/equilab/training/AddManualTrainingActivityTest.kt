/*
 * Robolectric tests of the screen for entering a training by hand. open signs a fresh user in and
 * starts the activity for a given date. save fills in duration and distance, taps the save menu
 * item and lets queued work run. Each test then checks what the activity started, what it stored
 * in DataCache and whether it finished. Every open begins with its own new account, so trainings
 * from one case never sit under another case's user.
 */
package horse.schvung.equilab.training

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class AddManualTrainingActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(dateTime: DateTime): AddManualTrainingActivity {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // The random address gives each call a new account, and signing out first makes this
        // sign-up the current user.
        auth.createUserWithEmailAndPassword("manual-${UUID.randomUUID()}@example.com", "secret123")
        // Sign-up completes through tasks run on the main looper, so idling here lets the activity
        // start with a signed-in user.
        idle()
        val intent = Intent(RuntimeEnvironment.getApplication(), AddManualTrainingActivity::class.java)
            .putExtra("bundle", Bundle().apply { putString("dateTime", dateTime.toString()) })
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist before save uses them.
        return Robolectric.buildActivity(AddManualTrainingActivity::class.java, intent).setup().get()
    }

    private fun save(activity: AddManualTrainingActivity, minutes: String, distance: String) {
        activity.findViewById<EditText>(R.id.edittext_training_time).setText(minutes)
        activity.findViewById<EditText>(R.id.edittext_training_length).setText(distance)
        shadowOf(activity).clickMenuItem(R.id.menu_save_manual_training)
        idle()
    }

    @Test fun aTrainingEnteredByHandIsSavedAndItsSummaryOpens() {
        val activity = open(DateTime.now().minusDays(1))
        save(activity, "45", "6")
        val summary = shadowOf(activity).nextStartedActivity
        assertEquals(TrainingSummaryActivity::class.java.name, summary.component!!.className)
        val training = DataCache.getInstance().trainingCache[summary.getStringExtra("trainingId")]!!
        // The 45 typed minutes are stored as seconds: 45 × 60 = 2700.
        assertEquals(45 * 60.0, training.total.time, 1e-9)
        // The typed 6 is read in the user's chosen long-distance unit, so the expected value goes
        // through the same conversion to SI.
        assertEquals(DistanceLongUnit.chosen().convertToSI(6.0), training.total.distance, 1e-3)
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, training.user)
        assertEquals(20455, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test fun anEmptyDurationOrAFutureDateIsRefused() {
        // Two refused cases: yesterday with no minutes, and two days ahead with a valid 30
        // minutes; each gets its own activity and account.
        for ((date, minutes) in listOf(DateTime.now().minusDays(1) to "", DateTime.now().plusDays(2) to "30")) {
            val activity = open(date)
            save(activity, minutes, "4")
            // A refusal shows a dialog, starts nothing and leaves the screen open.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertNull(shadowOf(activity).nextStartedActivity)
            assertTrue(!activity.isFinishing)
        }
    }
}
