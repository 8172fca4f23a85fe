/*
 * Walks a training from its summary screen through the React communicator module under
 * Robolectric. Each navigate call must start the matching screen next; next() builds that screen
 * and reads it back as text. Fetch results for training details are matched by request id, so only
 * the answer to the latest fetchTrainingDetailsData event changes the banner. Gait-change and read
 * calls answer through Promise objects made by answer(), which record each call, and awaitOne()
 * idles until an answer has arrived.
 */
package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.lannetro.TrainingRepository
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.FullscreenVideoImageActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.training.TrainingMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import training.Training
import java.lang.reflect.Proxy
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TrainingDetailsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun module() = (app as ReactApplication).reactNativeHost.reactInstanceManager
        .currentReactContext!!.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!

    /**
     * Collects TextView texts depth first in child order, hidden ones included.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    /** Opens the screen the summary starts next and returns it with its texts. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): Pair<T, String> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity to texts(activity.window.decorView).joinToString("\n")
    }

    /**
     * Builds a Promise as a dynamic proxy. Every method call, resolve or reject alike, is recorded
     * as its name and first argument and returns null. The list is guarded by a lock on itself,
     * the same lock awaitOne takes.
     */
    private fun answer(): Pair<Promise, MutableList<Pair<String, Any?>>> {
        val results = mutableListOf<Pair<String, Any?>>()
        return Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            synchronized(results) { results.add(method.name to args?.firstOrNull()) }; null
        } as Promise to results
    }

    /**
     * Runs up to 300 rounds of idling with 10 ms sleeps. On timeout it returns quietly, and the
     * assertion after it reports the failure.
     */
    private fun awaitOne(results: List<Any>) {
        for (i in 0 until 300) { idle(); if (synchronized(results) { results.isNotEmpty() }) return; Thread.sleep(10) }
    }

    /** From a training's summary, its details, timeline, map and a picture open with its data, and a gait correction is kept. */
    @Test
    fun detailsTimelineMapAndMediaOpenAndAGaitCorrectionIsKept() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("details-${UUID.randomUUID()}@example.com", "secret123")
        idle()
        val uid = auth.currentUser!!.uid
        // A unique id keeps this training's document and files apart from those of other runs.
        val training = Training(id = "details-${UUID.randomUUID()}", user = uid, date = Timestamp.now())
        Training.documentRef(training.id).set(training)
        TrainingRepository().apply { saveTraining(training); clearTrainingFiles(training) }
        val summary = Robolectric.buildActivity(TrainingSummaryActivity::class.java,
            TrainingSummaryActivity.newTrainingIntent(app, training.id, uid, false, false)).setup().get()
        idle()

        module().navigateToTrainingDetails(training.id, null)
        val (details, _) = next(summary, TrainingDetailsActivity::class.java)
        assertEquals(5, details.findViewById<TabLayout>(R.id.training_details_tab_layout).tabCount)
        // The screen asks React for its data through this event. The requestId in its payload is
        // what a finished fetch must match.
        val request = module().reactApplicationContext.emittedEvents.last { it.first == "fetchTrainingDetailsData" }.second as ReadableMap
        assertEquals(training.id, request.getString("trainingId"))
        val banner = details.findViewById<TextView>(R.id.special_training_button)
        // An unknown request id is ignored, so the banner stays hidden. The same flags with the
        // matching id then show it with the poor-GPS text.
        module().onTrainingDetailsFetcherFinished("an-older-request", true, false, false)
        idle()
        assertEquals(View.GONE, banner.visibility)
        module().onTrainingDetailsFetcherFinished(request.getString("requestId")!!, true, false, false)
        idle()
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(app.getString(R.string.during_training_poor_gps), banner.text.toString())

        module().navigateToTrainingTimeline(training.id)
        val (_, timeline) = next(summary, TrainingTimelineActivity::class.java)
        assertTrue(timeline, timeline.contains("TrainingTimeline") && timeline.contains("trainingId: ${training.id}"))
        module().navigateToTrainingMap(Arguments.createMap().apply { putString("trainingId", training.id) })
        val (_, map) = next(summary, TrainingMapActivity::class.java)
        assertTrue(map, map.contains("TrainingMap") && map.contains(training.id))
        // A picture path passed to the video call still opens the fullscreen screen with its image
        // view shown.
        module().navigateToFullScreenVideo("file:///picture.jpg", false)
        val (media, _) = next(summary, FullscreenVideoImageActivity::class.java)
        assertEquals(View.VISIBLE, media.findViewById<View>(R.id.imageView).visibility)

        val (added, addedResults) = answer()
        // Changes gait 1 to gait 2 between 10.0 and 20.0; the promise resolves with the signed-in
        // uid.
        module().addTrainingGaitChange(training.id, 10.0, 20.0, 1, 2, added)
        awaitOne(addedResults)
        assertEquals(listOf("resolve" to uid), addedResults)
        val (missing, missingResults) = answer()
        // An unknown training still resolves, with an empty string, instead of rejecting.
        module().addTrainingGaitChange("no-such-training", 10.0, 20.0, 1, 2, missing)
        awaitOne(missingResults)
        assertEquals(listOf("resolve" to ""), missingResults)
        val (shown, shownResults) = answer()
        module().getTraining(training.id, shown)
        awaitOne(shownResults)
        val json = shownResults.single().second as String
        // The stored change reads back as from 10.0, to 20.0, originalGait 1 and updatedGait 2, in
        // the same order as the call's arguments.
        assertTrue(json, json.contains(""""gaitChanges":[{"from":10.0,"to":20.0,"originalGait":1,"updatedGait":2}]"""))
    }
}
