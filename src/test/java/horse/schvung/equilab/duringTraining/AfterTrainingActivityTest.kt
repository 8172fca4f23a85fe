/*
 * Drives a recorded ride through the after-training screen in Robolectric and checks its two
 * exits. Saving writes the training to Firestore and its filtered locations to Storage, then opens
 * the history and summary screens; discarding deletes the recording and returns to the tabs.
 * afterRide builds on recordRide and stopRide: it records, stops, builds the screen from the
 * stop's intent and waits until the recording is processed. network sets what the shadowed
 * connection reports, and endRide runs after each test to release the ride.
 */
package horse.schvung.equilab.duringTraining

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.lannetro.TrainingRepository
import app.lannetro.startedActivities
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training2.TrainingManager
import app.training2.TrainingManager.TrainingPhase
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.reactActivities.TrainingHistoryNewActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import horse.schvung.equilab.tabs.TabActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import training.Training

/** The phone's network, which is the host's: with internet or without. */
fun network(online: Boolean) {
    // Offline still leaves an active network; it just gets capabilities without
    // NET_CAPABILITY_INTERNET, since the capabilities object starts empty.
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/** Waits for [what] while the main looper idles and the app's coroutines run on their threads. */
fun <T> poll(what: () -> T?): T? {
    // 200 rounds with 50 ms sleeps cap the wait at about ten seconds plus idling time; a timeout
    // returns null so the caller's assertion reports it.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        // The first non-null value ends the wait at once and is returned.
        what()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

/** The after-training screen that a ride opens when it is stopped, once it has processed the recording. */
fun afterRide(seconds: Int = 10): AfterTrainingActivity {
    // setup() takes the screen through create, start and resume; processing finishes later, so
    // getDataTraining is polled until it gives data.
    val screen = Robolectric.buildActivity(AfterTrainingActivity::class.java, stopRide(recordRide(seconds))).setup().get()
    assertNotNull("recording processed", poll { AfterTrainingActivity.getDataTraining(screen) })
    return screen
}

@RunWith(RobolectricTestRunner::class)
class AfterTrainingActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stops the tracker and service that recordRide holds in file-level state, so the next test
     * starts without a ride.
     */
    @After fun end() = endRide()

    @Test
    fun aSavedRideReachesFirestoreAndStorageWithItsNoteAndOpensItsSummary() {
        network(online = true)
        // Sixteen seconds is past the first eight seconds, within which stopping offers a discard
        // instead of a save.
        val screen = afterRide(seconds = 16)
        val id = AfterTrainingActivity.getDataTraining(screen)!!.id
        screen.findViewById<EditText>(R.id.editWrittenText).setText("good ride")
        screen.findViewById<View>(R.id.save_button).performClick()

        // Saving must open exactly two screens, history first and then the summary, which gets the
        // saved training's id.
        val started = startedActivities(app)
        assertEquals(listOf(TrainingHistoryNewActivity::class.java.name, TrainingSummaryActivity::class.java.name),
            started.map { it.component!!.className })
        assertEquals(id, started[1].getStringExtra("trainingId"))
        assertEquals(TrainingPhase.SavedTraining, TrainingManager.phase)

        // The document may not exist at once, so it is polled until exists() is true.
        val saved = poll { Training.documentRef(id).get().result.takeIf { it.exists() } }!!
        assertEquals("good ride", saved.get("writtenText"))
        // recordRide started the ride with only the dressage type, so the stored map holds just
        // that id.
        assertEquals(mapOf(TrainingType.Dressage.id to true), saved.get("trainingTypes"))
        val folder = FirebaseStorage.getInstance().getReferenceFromUrl(app.getString(R.string.bucket_ref))
            .child(TrainingFileType.LocationFiltered.firebaseFolder)
        assertTrue(folder.child(TrainingFileType.LocationFiltered.getFileName(id)).downloadUrl.isSuccessful)
        // The saved id is expected to be absent from the repository's getAllTrainings list.
        assertFalse(id in TrainingRepository().getAllTrainings().map { it.id })
    }

    @Test
    fun discardingAfterTheWarningDeletesTheRecordingAndOpensTheTabs() {
        val screen = afterRide()
        // The steps file exists before the discard, so its absence afterwards shows the discard
        // removed it.
        val steps = TrainingFilesManager(app).getFile(TrainingFileType.Steps, AfterTrainingActivity.getDataTraining(screen)!!.id)
        assertTrue(steps.exists())
        // Back shows a warning dialog; its negative button is the discard.
        screen.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work the discard posted before the checks read the results.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(TabActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
        assertEquals(TrainingPhase.Unknown, TrainingManager.phase)
        assertFalse(steps.exists())
    }
}
