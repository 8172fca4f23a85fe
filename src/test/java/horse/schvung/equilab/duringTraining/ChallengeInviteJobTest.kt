/*
 * Tests challenge features in Robolectric against Firebase. It covers an invite notification
 * routed through MainActivity, ChallengeProgressManager's milestone and goal counting, completion
 * by a saved training with its celebration, reopening when that training is deleted, and the popup
 * on a first progress. Each scenario signs out, creates a user with a random email and writes the
 * documents it needs under random ids, so scenarios and repeated calls don't share data. The app
 * finishes its work asynchronously, so the tests loop between idling the main looper and sleeping
 * until a condition holds or ten seconds pass.
 */
package horse.schvung.equilab.duringTraining

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import horse.schvung.equilab.reactActivities.ChallengePopupActivity
import horse.schvung.equilab.training.AddManualTrainingActivity
import org.joda.time.DateTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import androidx.appcompat.widget.Toolbar
import app.lannetro.AppPrefs
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.promise
import horse.schvung.equilab.network.App
import horse.schvung.equilab.models.Challenge
import horse.schvung.equilab.models.ChallengeMetadata
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.reactActivities.CelebrationActivity
import horse.schvung.equilab.reactActivities.ChallengeSummaryActivity
import horse.schvung.equilab.reactActivities.GoalSettingsActivity
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** A tapped challenge invite opens the challenges tab and then goal setting, or the summary once joined. */
@RunWith(RobolectricTestRunner::class)
class ChallengeInviteJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks FirebaseFirestore for its instance again.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** The screens the app starts from the invite, in order. */
    private fun openInvite(joined: Boolean): List<String> {
        // Signing out first makes the new account the current user.
        FirebaseAuth.getInstance().signOut()
        // The random email gives a new account on every call, which matters because one test calls
        // openInvite twice.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        db.document("users/$uid").set(mapOf("id" to uid))
        DataCache.instance().saveUserData(UserData(id = uid))
        val challenge = "c-${UUID.randomUUID()}"
        db.document("challenges/$challenge").set(mapOf("id" to challenge, "type" to "distance", "isPremium" to false))
        // A rider document under the challenge marks the user as joined; the test expects this to
        // switch the target from goal setting to the summary.
        if (joined) db.document("challenges/$challenge/riders/$uid").set(mapOf("goal" to 10.0, "progress" to 2.0))
        // Drains activities started earlier, including by a previous call, so the list below holds
        // only what the invite opens.
        while (shadowOf(app).nextStartedActivity != null) Unit

        // The notificationId and challengeId extras are what route MainActivity to the challenge.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("notificationId", "challengeInvite").putExtra("challengeId", challenge)).setup()
        val started = ArrayList<Intent>()
        val deadline = System.currentTimeMillis() + 10000
        // Collects started intents until one carries a challengeId or ten seconds pass; other
        // screens, such as the tabs, may start before it.
        while (started.none { it.hasExtra("challengeId") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { started.add(it) } ?: Thread.sleep(20)
        }
        // Takes whatever else was queued after the challenge screen, until the queue is empty.
        while (true) started.add(shadowOf(app).nextStartedActivity ?: break)
        // Every screen that carries a challengeId must carry this challenge's id.
        started.forEach { if (it.hasExtra("challengeId")) assertEquals(challenge, it.getStringExtra("challengeId")) }
        return started.map { it.component!!.className }
    }

    @Test
    fun inviteOpensGoalSettingThenSummary() {
        val invited = openInvite(joined = false)
        assertTrue(invited.containsAll(listOf(TabActivity::class.java.name, GoalSettingsActivity::class.java.name)))
        assertFalse(ChallengeSummaryActivity::class.java.name in invited)
        val joined = openInvite(joined = true)
        assertTrue(joined.containsAll(listOf(TabActivity::class.java.name, ChallengeSummaryActivity::class.java.name)))
        assertFalse(GoalSettingsActivity::class.java.name in joined)
    }

    @Test
    fun countChallengeMilestoneAndGoal() {
        // A training_count challenge with goal 3 and milestones at 1 and 3.
        val challenge = Challenge(mutableMapOf<String, Any>("id" to "c-${UUID.randomUUID()}", "type" to "training_count", "goal" to 3.0,
            "milestones" to mapOf("1" to true, "3" to true)))
        // Two counted trainings give a progress of 2: milestone 1 is reached and 3 is not, so the
        // goal is not yet achieved. A third brings milestone 3 and the goal.
        challenge.countedTrainingIds = mutableMapOf("t1" to 1.0, "t2" to 1.0)
        assertEquals(1.0, ChallengeProgressManager.findAchievedMilestone(challenge)!!, 0.0)
        assertFalse(ChallengeProgressManager.markChallengeGoalAchieved(challenge, "u"))
        challenge.countedTrainingIds = mutableMapOf("t1" to 1.0, "t2" to 1.0, "t3" to 1.0)
        assertEquals(3.0, ChallengeProgressManager.findAchievedMilestone(challenge)!!, 0.0)
        assertTrue(ChallengeProgressManager.markChallengeGoalAchieved(challenge, "u"))
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        // Each round idles the looper and sleeps 20 ms; the final assertTrue turns a timeout into
        // a failure.
        while (!condition() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(condition())
    }

    /** A saved training completes a joined challenge, whose celebration its summary opens; deleting it there reopens the challenge. */
    @Test
    fun savedTrainingCompletesChallengeAndDeletingReopensIt() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val challenge = "c-${UUID.randomUUID()}"
        // A training_count challenge open from 2020 until 2099 with a single milestone at 1.
        val user = UserData(id = uid, joinedChallenges = hashMapOf(challenge to ChallengeMetadata(challenge,
            "training_count", "2020-01-01T00:00:00.000Z", "2099-01-01T00:00:00.000Z", hashMapOf("1" to true), hashMapOf("android" to 1))))
        UserData.documentRef(uid).set(user).result
        DataCache.instance().saveUserData(user)
        val rider = db.document("challenges/$challenge/riders/$uid")
        // A goal of 1 means the one training below completes the challenge.
        rider.set(mapOf("goal" to 1.0)).result
        val training = Training(id = "t-${UUID.randomUUID()}", user = uid, date = Timestamp.now())
        Training.documentRef(training.id).set(training).result

        // the React views ask whether the rider has challenges left open
        val module = (app as App).reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        // Each settlement of the promise is recorded as an outcome and value pair; single() fails
        // if the query settled more than once.
        fun openLeft(): Any? {
            val answers = mutableListOf<Pair<String, Any?>>()
            module.booleanQueryCoroutine(uid, promise(answers))
            waitFor { answers.isNotEmpty() }
            return answers.single()
        }
        // Before any progress the rider still has this challenge open.
        assertEquals("resolve" to true, openLeft())

        ChallengeProgressManager.updateChallengeProgress(training)
        // Completion is seen as a completedAt timestamp on the rider document.
        waitFor { rider.get().result.getTimestamp("completedAt") != null }
        assertEquals("resolve" to false, openLeft())
        // Completion queues a celebration for this challenge in AppPrefs.
        assertTrue(challenge in AppPrefs.challengeCelebrations)
        // Waits until milestone 1 is recorded under challengeAchievements for this challenge in
        // the user document.
        waitFor { db.document("users/$uid").get().result.get("challengeAchievements.$challenge.1") != null }

        val summary = Robolectric.buildActivity(TrainingSummaryActivity::class.java,
            TrainingSummaryActivity.newTrainingIntent(app, training.id, uid, false, false)).setup().get()
        var celebration = false
        // nextStartedActivity removes each intent it returns, so the flag keeps a celebration seen
        // in an earlier round.
        waitFor { celebration = celebration || shadowOf(app).nextStartedActivity?.component?.className == CelebrationActivity::class.java.name; celebration }
        // Showing the celebration takes the challenge out of the queue.
        assertFalse(challenge in AppPrefs.challengeCelebrations)

        // Deleting through the toolbar menu and confirming must clear completedAt, reopening the
        // challenge.
        summary.findViewById<Toolbar>(R.id.training_toolbar).menu.performIdentifierAction(R.id.menu_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rider.get().result.get("completedAt") == null }
    }

    /** The first training saved while a joined challenge has no progress yet opens the challenge popup, once. */
    @Test
    fun firstTrainingOpensTheChallengePopupOnce() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val challenge = "c-${UUID.randomUUID()}"
        // The same pattern and UTC zone as the fixed end date, so the start time is written in
        // that form.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // It began an hour ago, so yesterday's training does not count towards it.
        val user = UserData(id = uid, joinedChallenges = hashMapOf(challenge to ChallengeMetadata(challenge, "distance",
            utc.format(Date(System.currentTimeMillis() - 3600_000)), "2099-01-01T00:00:00.000Z", hashMapOf("10" to true), hashMapOf("android" to 1))))
        UserData.documentRef(uid).set(user).result
        DataCache.instance().saveUserData(user)
        db.document("challenges/$challenge/riders/$uid").set(mapOf("goal" to 10.0)).result
        // Arms the first-progress popup; the test expects the flag to be false once the popup has
        // opened.
        AppPrefs.firstChallengeProgress = true

        // A manual training dated one day back, with 45 entered as time and 6 as length.
        val manual = Robolectric.buildActivity(AddManualTrainingActivity::class.java, Intent(app, AddManualTrainingActivity::class.java)
            .putExtra("bundle", Bundle().apply { putString("dateTime", DateTime.now().minusDays(1).toString()) })).setup().get()
        manual.findViewById<EditText>(R.id.edittext_training_time).setText("45")
        manual.findViewById<EditText>(R.id.edittext_training_length).setText("6")
        shadowOf(manual).clickMenuItem(R.id.menu_save_manual_training)
        var popup = false
        // Each round drains every queued started activity, and the flag keeps a popup seen in an
        // earlier round.
        waitFor { popup = popup || generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == ChallengePopupActivity::class.java.name }; popup }
        assertFalse(AppPrefs.firstChallengeProgress)
    }
}
