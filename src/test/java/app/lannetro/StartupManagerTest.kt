/*
 * Holds the launch and sign-in helpers that the other tests also use, and tests where MainActivity
 * routes at start. launchMain runs MainActivity's setup and then calls startedActivities. That
 * helper keeps idling the main looper and collecting started intents, oldest first, until starts
 * stop arriving. The tests sign in a fresh user and set the start-up state (remote version limit,
 * an unfinished training, a link or a notification tap). They then compare the short class names
 * of the started screens and their extras.
 */
package app.lannetro

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.training2.TrainingManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.models.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Starts the app's MainActivity and returns the screens that it opens, in order. */
fun launchMain(intent: Intent? = null): List<Intent> {
    val app = RuntimeEnvironment.getApplication()
    // A null intent falls back to a plain launch intent without data or extras.
    Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup()
    return startedActivities(app)
}

/** Waits for the activities the app starts (its coroutines run on the main looper and on real threads). */
fun startedActivities(app: Application, wait: Int = 200): List<Intent> {
    // Polls up to wait times, about 10 ms apart. Once at least one start has been seen, 11 polls
    // in a row without a new start end the wait early. If nothing starts, it runs all the polls
    // and returns an empty list.
    val started = mutableListOf<Intent>()
    var quiet = 0
    for (i in 0 until wait) {
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric hands the started activities back newest first
        val batch = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
        if (batch.isNotEmpty()) { started += batch; quiet = 0 } else if (started.isNotEmpty() && ++quiet > 10) break
        Thread.sleep(10)
    }
    return started
}

/** Signs a new e-mail user in, with a profile document unless [profile] is false. */
fun signInNewUser(profile: Boolean = true): String {
    val auth = FirebaseAuth.getInstance()
    // Signing out first makes the created account the signed-in user. The random e-mail keeps
    // repeated runs from reusing an account.
    auth.signOut()
    val email = "rider-${UUID.randomUUID()}@example.com"
    // Reads the task's result directly, without waiting for it.
    val uid = auth.createUserWithEmailAndPassword(email, "secret1").result.user!!.uid
    // The profile document is written without waiting. Routing tests depend on it, since a user
    // without one is handled differently.
    if (profile) UserData.documentRef(uid).set(UserData(uid).apply { firstName = "Ann" })
    // Returns the e-mail, not the uid; callers read the uid from FirebaseAuth.
    return email
}

@RunWith(RobolectricTestRunner::class)
class StartupManagerTest {
    /**
     * Reduces each start to its short class name, such as "TabActivity", so the order of screens
     * can be compared as a list.
     */
    private fun names(intents: List<Intent>) = intents.map { it.component!!.shortClassName.substringAfterLast('.') }

    @Test
    fun startWithoutUserOpensLoginStart() {
        FirebaseAuth.getInstance().signOut()
        val started = launchMain()
        assertEquals(listOf("LoginStartActivity"), names(started))
        // The login screen must clear the task, so back does not return to the launch screen.
        assertTrue(started[0].flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun startWithUserProfileOpensTabs() {
        signInNewUser()
        assertEquals(listOf("TabActivity"), names(launchMain()))
    }

    @Test
    fun lowestApprovedVersionAboveTheAppsOpensWrongVersion() {
        signInNewUser()
        // Remote Config's console publishes a lowest approved version above the app's; -1 turns the check off
        FirebaseRemoteConfig.publish("lowest_approved_app_version_android", "20000")
        try {
            assertEquals(listOf("WrongVersionActivity"), names(launchMain()))
            // With the check turned off, the same user reaches the tabs.
            FirebaseRemoteConfig.publish("lowest_approved_app_version_android", "-1")
            assertEquals(listOf("TabActivity"), names(launchMain()))
        } finally {
            // Removes the published value and fetches with a zero cache age, so later tests see
            // the default version limit.
            FirebaseRemoteConfig.publish("lowest_approved_app_version_android", null)
            FirebaseRemoteConfig.getInstance().run { fetch(0); activate() }
        }
    }

    @Test
    fun unfinishedTrainingOpensItsAfterTrainingScreen() {
        signInNewUser()
        TrainingManager.setTrainingId("unfinished-training")
        // An active phase with a training id counts as a training left unfinished when the app
        // starts.
        TrainingManager.phase = TrainingManager.TrainingPhase.ActiveTraining
        try {
            val started = launchMain()
            assertEquals(listOf("AfterTrainingActivity"), names(started))
            // The after-training screen gets the training id and is marked as interrupted.
            assertEquals("unfinished-training", started[0].getStringExtra("trainingId"))
            assertTrue(started[0].getBooleanExtra("Interrupted_training", false))
        } finally {
            // Resets the shared training state so later launches are not routed here.
            TrainingManager.phase = TrainingManager.TrainingPhase.Unknown
            TrainingManager.setTrainingId(null)
        }
    }

    @Test
    fun deepLinkAndNotificationOpenTheirScreens() {
        signInNewUser()
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("horse.schvung.equilab://open?share-training=T1"), app, MainActivity::class.java)
        val fromLink = launchMain(link)
        // A link or notification first opens the tabs and then the summary on top. The order holds
        // because startedActivities returns starts oldest first.
        assertEquals(listOf("TabActivity", "TrainingSummaryActivity"), names(fromLink))
        assertEquals("T1", fromLink[1].getStringExtra("trainingId"))

        val tap = Intent(app, MainActivity::class.java).putExtra("type", "trainingDone").putExtra("trainingId", "T2")
        val fromNotification = launchMain(tap)
        assertEquals(listOf("TabActivity", "TrainingSummaryActivity"), names(fromNotification))
        assertEquals("T2", fromNotification[1].getStringExtra("trainingId"))
    }
}
