/*
 * Checks the training summary screen under Robolectric with Firebase. A saved training is shown
 * through its React view, and the toolbar menu offers duplicate, delete, edit, feedback and GPX
 * export to the owner but only report to other riders. Each test signs in a fresh user and writes
 * the training document before building the screen. open() does this for the later tests, and an
 * empty owner there means the signed-in user. Asynchronous results are awaited by idling the main
 * looper, in until() with short sleeps between rounds.
 */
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
import training.GaitData
import training.Training
import android.content.Intent
import com.facebook.react.ReactApplication
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class TrainingSummaryActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects every TextView text depth first, hidden ones included.
     */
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
        // setup() runs the activity through create, start and resume, so the toolbar menu exists
        // when it is read.
        val controller = Robolectric.buildActivity(TrainingSummaryActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()
        val shown = texts(activity.window.decorView).joinToString("\n")
        assertTrue(shown, shown.contains("TrainingSummary") && shown.contains("trainingId: ${training.id}"))
        val menu = activity.findViewById<Toolbar>(R.id.training_toolbar).menu
        // The signed-in user owns the training, so delete is visible and report is hidden; the
        // other-rider test checks the reverse.
        assertTrue(menu.findItem(R.id.menu_delete).isVisible && !menu.findItem(R.id.menu_report).isVisible)

        menu.performIdentifierAction(R.id.menu_duplicate, 0)
        val duplicate = shadowOf(activity).nextStartedActivity
        assertEquals(AfterTrainingActivity::class.java.name, duplicate.component!!.className)
        // The started editor receives the training id inside its string extra.
        assertTrue(duplicate.getStringExtra("17141315")!!.contains(training.id))

        menu.performIdentifierAction(R.id.menu_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After the confirmed delete, the screen returns result code 123 with the training id and
        // finishes.
        assertEquals(123, shadowOf(activity).resultCode)
        assertEquals(training.id, shadowOf(activity).resultIntent.getStringExtra("trainingId"))
        assertTrue(activity.isFinishing)
    }

    /**
     * Runs up to 300 rounds of idling with 10 ms sleeps. It returns quietly on timeout and leaves
     * the next assertion to fail.
     */
    private fun until(condition: () -> Boolean) {
        for (i in 0 until 300) { idle(); if (condition()) return; Thread.sleep(10) }
    }

    private fun open(owner: String): TrainingSummaryActivity {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("summary-${UUID.randomUUID()}@example.com", "secret123")
        idle()
        val uid = auth.currentUser!!.uid
        DataCache.getInstance().saveUserData(UserData(id = uid, firstName = "Ann"))
        // An empty owner falls back to the signed-in uid. The totals make this the long ride that
        // brings up the rating dialog in the owner test.
        val training = Training(id = "summary-${UUID.randomUUID()}", user = owner.ifEmpty { uid }, date = Timestamp.now(), total = GaitData(time = 1800.0, distance = 5000.0))
        Training.documentRef(training.id).set(training)
        idle()
        // The owner id passed to the screen is the training's user, so ownership alone decides the
        // menu.
        val intent = TrainingSummaryActivity.newTrainingIntent(RuntimeEnvironment.getApplication(), training.id, training.user, false, false)
        return Robolectric.buildActivity(TrainingSummaryActivity::class.java, intent).setup().get().also { idle() }
    }

    /** After a long ride its owner is asked to rate the app, and can edit it, send feedback and export it as GPX. */
    @Test fun theOwnerRatesEditsSendsFeedbackAndExportsGpx() {
        val activity = open("")
        val app = RuntimeEnvironment.getApplication()
        val uid = FirebaseAuth.getInstance().uid!!
        val id = activity.training!!.id
        // The rating dialog is already up after open(). Choosing the positive answer must write a
        // ratingRequests map whose only value is true.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_btn_love_it).performClick()
        until { UserData.documentRef(uid).get().result.get("ratingRequests") != null }
        assertEquals(listOf(true), (UserData.documentRef(uid).get().result.get("ratingRequests") as Map<*, *>).values.toList())

        val menu = activity.findViewById<Toolbar>(R.id.training_toolbar).menu
        menu.performIdentifierAction(R.id.menu_edit, 0)
        var editor: Intent? = null
        // Waits for the edit start and keeps its intent, since reading nextStartedActivity
        // consumes it.
        until { shadowOf(activity).nextStartedActivity?.also { editor = it } != null }
        assertEquals(AfterTrainingActivity::class.java.name, editor!!.component!!.className)
        assertTrue(editor!!.getStringExtra("17141315")!!.contains(id))

        menu.performIdentifierAction(R.id.menu_send_feedback, 0)
        val feedback = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, feedback.action)
        // The feedback form's address must end with the viewer's uid and the training id as query
        // values.
        assertTrue(feedback.dataString!!.endsWith("entry.671963211=$uid&entry.1006944597=$id"))

        menu.performIdentifierAction(R.id.menu_export_gpx, 0)
        // Without premium, the export opens the premium screen instead.
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Premium is granted only around the second export and reset in finally, so other tests
        // keep the free state.
        PremiumCache.instance.storePremiumState(PremiumState(hasPremium = true))
        try {
            menu.performIdentifierAction(R.id.menu_export_gpx, 0)
        } finally {
            PremiumCache.instance.storePremiumState(PremiumState(hasPremium = false))
        }
        val module = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        // With premium, the export only asks React for the GPX through this event; the module call
        // below delivers the data.
        assertEquals("GPXExportRequested", module.reactApplicationContext.emittedEvents.last().first)
        // FileProvider keeps the roots of the first test that used it; each test has its own files folder
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The GPX text given here is written to GPXExport.gpx in the external files folder and
        // shared through a chooser of type text/xml.
        module.GPXExportRequested("<gpx/>", id, "2026-12-16", 1800.0, 5000.0)
        assertEquals("<gpx/>", File(app.getExternalFilesDir("file"), "GPXExport.gpx").readText())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("text/xml", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    /** Another rider's training offers only the report form, which opens with the viewer's and the training's ids. */
    @Test fun anotherRiderReportsTheTraining() {
        val activity = open("someone-else")
        val menu = activity.findViewById<Toolbar>(R.id.training_toolbar).menu
        assertTrue(menu.findItem(R.id.menu_report).isVisible && !menu.findItem(R.id.menu_delete).isVisible)
        menu.performIdentifierAction(R.id.menu_report, 0)
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, report.action)
        // The report form adds a third value that names the kind of content, training.
        assertTrue(report.dataString!!.endsWith("entry.671963211=${FirebaseAuth.getInstance().uid}&entry.1006944597=${activity.training!!.id}&entry.1122153722=training"))
    }
}
