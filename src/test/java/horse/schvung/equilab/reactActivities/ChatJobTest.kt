/*
 * Tests the two ways a chat screen is reached and how it behaves while it is shown. The first
 * seeds Firestore and DataCache with a horse, its owner and a chat that has three unseen messages.
 * It opens the horse's profile, clicks the team chat card and builds ChatActivity from the intent
 * that click started. While the chat is resumed, it must be the active chat with an unseen count
 * of zero, and pausing clears it. The second launches MainActivity with stable-chat push extras,
 * then sends a message for the shown chat before and after pausing it.
 */
package horse.schvung.equilab.reactActivities

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.lannetro.launchMain
import com.google.firebase.messaging.RemoteMessage
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.notifications.FireNotificationService
import horse.schvung.equilab.tabs.TabActivity
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserChat
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.social.HorseProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The horse chat opens from the horse's profile, is the active chat while shown, and its unseen count is cleared. */
@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter calls getInstance on every use, not once when the test is built.
     */
    private val db get() = FirebaseFirestore.getInstance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun horseChatFromProfile() {
        FirebaseAuth.getInstance().signOut()
        // The task's result is read at once, and its uid owns the horse seeded below.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val horse = "h-${UUID.randomUUID()}"
        db.document("horses/$horse").set(mapOf("id" to horse, "name" to "Storm", "ownerId" to uid))
        db.document("profiles/$uid").set(mapOf("id" to uid, "horses" to mapOf(horse to true)))
        db.document("users/$uid").set(mapOf("id" to uid, "horses" to mapOf(horse to true),
            "chats" to mapOf("c-$horse" to mapOf("horseId" to horse, "unseenCount" to 3))))
        // The cached user mirrors the seeded document, with the same horse and an unseen count of
        // 3, for screens that read the cache.
        DataCache.instance().saveUserData(UserData(id = uid, horses = hashMapOf(horse to true),
            chats = hashMapOf("c-$horse" to UserChat(horseId = horse, unseenCount = 3))))

        val profile = Robolectric.buildActivity(HorseProfileActivity::class.java,
            HorseProfileActivity.createIntent(app, horse, uid)).setup().get()
        // Running the posted work lets the profile load the horse before the card is clicked.
        idle()
        profile.findViewById<View>(R.id.team_chat_card).performClick()
        // The chat intent must carry the horse's name as its title.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals("Storm", open.getStringExtra("activityTitle"))

        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup()
        // rootView searches the decor view for the React view, whose appProperties hold the horse
        // id and the user's chats as nested bundles.
        val props = rootView(chat.get().window.decorView)!!.appProperties!!
        assertEquals(horse, props.getString("horseId"))
        assertEquals(horse, props.getBundle("chats")!!.getBundle("c-$horse")!!.getString("horseId"))
        assertEquals("c-$horse", App.getInstance().activeChatId)
        // Firestore's dotted path reads the nested field, which goes from 3 to 0; a Number cast
        // with toLong accepts any numeric type.
        assertEquals(0L, (db.document("users/$uid").get().result.get("chats.c-$horse.unseenCount") as Number).toLong())
        chat.pause()
        // Pausing the chat screen must clear the active chat id.
        assertNull(App.getInstance().activeChatId)
    }

    /** A stable-chat push opens the stable and its chat; the shown chat's own messages post no notification. */
    @Test
    fun stableChatFromPush() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val stable = "s-${UUID.randomUUID()}"
        val user = UserData(id = uid, stables = hashMapOf(stable to true), chats = hashMapOf("c-$stable" to UserChat(stableId = stable)))
        UserData.documentRef(uid).set(user).result
        DataCache.instance().saveUserData(user)

        val started = launchMain(Intent(app, MainActivity::class.java).putExtra("notificationId", "stableChat")
            .putExtra("stableID", stable).putExtra("activityTitle", "Barn"))
        // launchMain's started intents must be the tab, group and chat screens in that order, and
        // the chat gets the stable id.
        assertEquals(listOf(TabActivity::class.java, GroupActivity::class.java, ChatActivity::class.java).map { it.name },
            started.map { it.component!!.className })
        assertEquals(stable, started[2].getStringExtra("stableID"))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, started[2]).setup()

        // Cancelling first means the counts below only see this message.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val message = RemoteMessage(Bundle().apply {
            putString("type", "stableChat"); putString("chatId", "c-$stable"); putString("userId", "u2"); putString("message", "Hi")
        })
        // Each call sets up a new service, sends the same message and waits up to the given time
        // before returning how many notifications were posted.
        fun receive(wait: Long): Int {
            Robolectric.setupService(FireNotificationService::class.java).onMessageReceived(message)
            val end = System.currentTimeMillis() + wait
            while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
            return notifications.allNotifications.size
        }
        // While the chat is shown, its own message must post nothing, so the full 1.5 seconds pass
        // with none.
        assertEquals(0, receive(1500))
        chat.pause()
        // After the pause the same message must post at least one notification within five
        // seconds.
        assertTrue(receive(5000) > 0)
    }
}
