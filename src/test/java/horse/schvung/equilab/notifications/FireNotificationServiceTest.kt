/*
 * Tests that feed push data into FireNotificationService and read what the shadowed
 * NotificationManager posts. Before each test, a fresh user is created with a small profile
 * document and all notifications are cancelled, so the posted list holds only that test's output.
 * receive turns key-value pairs into a RemoteMessage and waits up to three seconds for a first
 * notification. done runs the main looper until a Firebase Task completes and returns its result,
 * which the set-up and token tests use to wait for writes.
 */
package horse.schvung.equilab.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FireNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val system = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val manager = shadowOf(system)
    /**
     * The service is set up once per test instance, and each test gets a new instance.
     */
    private val service = Robolectric.setupService(FireNotificationService::class.java)

    @Before
    fun signIn() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // A random address means every test signs up a new account.
        auth.createUserWithEmailAndPassword("push-${UUID.randomUUID()}@test.se", "secret12").done()
        UserData.documentRef(auth.uid!!).set(mapOf("id" to auth.uid, "firstName" to "Ann")).done()
        // Cancelling here keeps notifications from earlier tests out of allNotifications.
        system.cancelAll()
    }

    private fun receive(vararg data: Pair<String, String>): List<Notification> {
        // Each pair becomes a string in the Bundle that RemoteMessage exposes as its data.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        val end = System.currentTimeMillis() + 3_000
        // The loop ends at the first notification or after three seconds, so each message that is
        // held back costs the full wait.
        while (manager.allNotifications.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return manager.allNotifications
    }

    /** A friend's finished training becomes a notification whose tap opens its summary from the start. */
    @Test
    fun trainingDoneOpensTheSummary() {
        val notification = receive("type" to "trainingDone", "userId" to "friend-1", "userName" to "Eva", "trainingId" to "t-1").single()
        // The expected channel id is the notification type appended directly to
        // "horse.schvung.equilab".
        assertEquals("horse.schvung.equilabtrainingDone", notification.channelId)
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Eva"))
        // savedIntent is the intent inside the notification's PendingIntent, the one a tap would
        // launch.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Popping every earlier started intent leaves only those caused by the tap for the loop
        // below.
        while (shadowOf(app).nextStartedActivity != null) Unit
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val started = mutableListOf<Intent>()
        val end = System.currentTimeMillis() + 10_000
        while (started.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric's nextStartedActivity pops the most recent intent first, so reversing
            // each batch restores the order in which the activities were started.
            val batch = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            if (batch.isEmpty()) Thread.sleep(20) else started.addAll(batch.reversed())
        }
        // The tap must open the tab screen first and then the summary, whose extra names the
        // training from the push.
        assertEquals(listOf("TabActivity", "TrainingSummaryActivity"), started.map { it.component!!.className.substringAfterLast('.') })
        assertEquals("t-1", started[1].getStringExtra("trainingId"))
    }

    /** Messages the code holds back: the open chat's own messages, a training without its sender, an untyped message. */
    @Test
    fun heldBackMessages() {
        // With the session token set to this chat's id, a message for that chat posts nothing.
        App.getInstance().sessionToken = "chat-open"
        assertTrue(receive("type" to "stableChat", "chatId" to "chat-open", "userId" to "u2", "message" to "Hi").isEmpty())
        // A finished training without a userId is held back.
        assertTrue(receive("type" to "trainingDone", "trainingId" to "t2").isEmpty())
        // Data with no "type" key posts nothing.
        assertTrue(receive("af-uinstall-tracking" to "1").isEmpty())
    }

    /** A riding status with no sender's picture to fetch is delivered once. */
    @Test
    fun aRidingStatusIsDeliveredOnce() {
        var delivered = 0
        // The callback counts deliveries, and the data has no picture to fetch.
        NotificationBuilder(app).buildRidingStatus(mapOf("status" to "active", "userName" to "Eva"), NotificationType.LiveTracking) { _, _, _ -> delivered++ }
        // Running the posted work first means a second, late delivery would also be counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, delivered)
    }

    /** A new token is stored on the signed-in user. */
    @Test
    fun newTokenIsStoredOnTheUser() {
        service.onNewToken("token-1")
        // The whole document is searched for the token, so the check does not depend on which
        // field holds it.
        val user = UserData.documentRef(FirebaseAuth.getInstance().uid!!).get().done().data
        assertTrue(user.toString().contains("token-1"))
    }

    private fun <T> Task<T>.done(): T {
        // The loop spins until the task completes and has no time limit.
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
