package horse.schvung.equilab.duringTraining

import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.models.Challenge
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.reactActivities.ChallengeSummaryActivity
import horse.schvung.equilab.reactActivities.GoalSettingsActivity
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
import java.util.UUID

/** J35: a tapped challenge invite opens the challenges tab and then goal setting, or the summary once joined. */
@RunWith(RobolectricTestRunner::class)
class ChallengeInviteJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    /** The screens the app starts from the invite, in order. */
    private fun openInvite(joined: Boolean): List<String> {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        db.document("users/$uid").set(mapOf("id" to uid))
        DataCache.instance().saveUserData(UserData(id = uid))
        val challenge = "c-${UUID.randomUUID()}"
        db.document("challenges/$challenge").set(mapOf("id" to challenge, "type" to "distance", "isPremium" to false))
        if (joined) db.document("challenges/$challenge/riders/$uid").set(mapOf("goal" to 10.0, "progress" to 2.0))
        while (shadowOf(app).nextStartedActivity != null) Unit

        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("notificationId", "challengeInvite").putExtra("challengeId", challenge)).setup()
        val started = ArrayList<Intent>()
        val deadline = System.currentTimeMillis() + 10000
        while (started.none { it.hasExtra("challengeId") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { started.add(it) } ?: Thread.sleep(20)
        }
        while (true) started.add(shadowOf(app).nextStartedActivity ?: break)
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
        val challenge = Challenge(mutableMapOf<String, Any>("id" to "c-${UUID.randomUUID()}", "type" to "training_count", "goal" to 3.0,
            "milestones" to mapOf("1" to true, "3" to true)))
        challenge.countedTrainingIds = mutableMapOf("t1" to 1.0, "t2" to 1.0)
        assertEquals(1.0, ChallengeProgressManager.findAchievedMilestone(challenge)!!, 0.0)
        assertFalse(ChallengeProgressManager.markChallengeGoalAchieved(challenge, "u"))
        challenge.countedTrainingIds = mutableMapOf("t1" to 1.0, "t2" to 1.0, "t3" to 1.0)
        assertEquals(3.0, ChallengeProgressManager.findAchievedMilestone(challenge)!!, 0.0)
        assertTrue(ChallengeProgressManager.markChallengeGoalAchieved(challenge, "u"))
    }
}
