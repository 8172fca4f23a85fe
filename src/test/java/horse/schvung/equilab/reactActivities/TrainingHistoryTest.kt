/*
 * Opens three history screens under Robolectric for a new signed-in user: the user's own, a
 * horse's passed as JSON, and another rider's. show() builds whatever activity an intent names and
 * returns its visible texts, which carry the React component name and its props as "key: value"
 * lines, so props are checked as text. A training file marked not synced is then added to check
 * the upload banner, and it is removed in a finally block.
 */
package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TrainingHistoryTest {
    /**
     * Only visible TextViews count, so text in a hidden banner cannot satisfy a contains check.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView && view.visibility == View.VISIBLE) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    private fun show(intent: Intent): Pair<Activity, String> {
        // The class comes from the intent's component name by reflection, so one helper serves
        // every screen.
        val activity = Robolectric.buildActivity(intent.component!!.className.let { Class.forName(it) as Class<Activity> }, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to texts(activity.window.decorView).joinToString("\n")
    }

    @Test fun theOwnAHorsesAndAnotherRidersHistoriesOpen() {
        val app = RuntimeEnvironment.getApplication()
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("history-${UUID.randomUUID()}@example.com", "secret123")
        shadowOf(Looper.getMainLooper()).idle()
        val uid = auth.currentUser!!.uid
        // The cached user data supplies the first name that the own history's title shows.
        DataCache.getInstance().saveUserData(UserData(id = uid, firstName = "Alva"))
        val history = Intent(app, TrainingHistoryNewActivity::class.java)

        // The horse extra is the string "null" here, and the title uses the user's name.
        val (own, ownText) = show(Intent(history).putExtra("me", true).putExtra("horse", "null"))
        assertEquals("Trainings of Alva", (own as TrainingHistoryNewActivity).supportActionBar!!.title)
        assertTrue(ownText, ownText.contains("TrainingHistoryNewActivity") && ownText.contains("isMe: true") && ownText.contains("userId: $uid"))
        assertEquals(View.GONE, own.findViewById<View>(R.id.notFullyUploaded).visibility)

        val horse = Horse(id = "history-horse-$uid", name = "Blesi")
        // encodeDefaults writes every field, default ones included, so the screen receives a full
        // horse object.
        val horseJson = Json { encodeDefaults = true }.encodeToString(horse)
        val (ofHorse, horseText) = show(Intent(history).putExtra("me", false).putExtra("horse", horseJson))
        assertEquals("Trainings of Blesi", (ofHorse as TrainingHistoryNewActivity).supportActionBar!!.title)
        assertTrue(horseText, horseText.contains("isMe: false") && horseText.contains(horse.id))

        val (_, riderText) = show(UserTrainingHistoriesActivity.createIntent(app, "rider-$uid", "Sigrun Jons"))
        assertTrue(riderText, riderText.contains("SocialFeed") && riderText.contains("profileId: rider-$uid") && riderText.contains("isSocialFeed: false"))

        // a training not yet uploaded: the banner counts it
        val files = TrainingFilesManager(app)
        val trainingId = "unsynced-$uid"
        files.getFile(TrainingFileType.Steps, trainingId).writeText("0,0")
        // A single not-synced steps file is enough for the banner to show and count one training.
        files.markNotSynced(TrainingFileType.Steps, trainingId)
        try {
            val (pending, pendingText) = show(Intent(history).putExtra("me", true))
            assertEquals(View.VISIBLE, pending.findViewById<View>(R.id.notFullyUploaded).visibility)
            assertTrue(pendingText, pendingText.contains("1 unsynced trainings"))
        } finally {
            // Deletes the file even when an assertion fails, so no later run sees an unsynced
            // training.
            files.deleteTraining(TrainingFileType.Steps, trainingId)
        }
    }
}
