package app.lannetro

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.reactActivities.GroupActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeepLinkHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("links-${UUID.randomUUID()}@test.se", "secret12").done()
        UserData.documentRef(auth.uid!!).set(mapOf("id" to auth.uid, "firstName" to "Ann")).done()
    }

    /** Taps a link into MainActivity and returns the classes of the screens the start opens, in order. */
    private fun open(link: String, expected: Int): List<Intent> {
        while (shadowOf(app).nextStartedActivity != null) Unit
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val started = mutableListOf<Intent>()
        val end = System.currentTimeMillis() + 10_000
        while (started.size < expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val batch = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            if (batch.isEmpty()) Thread.sleep(20) else started.addAll(batch.reversed())
        }
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    private fun List<Intent>.classes() = map { it.component!!.className.substringAfterLast('.') }

    /** A group invitation opens the profile tab and the group on top of it. */
    @Test
    fun groupInviteOpensTheGroup() {
        val started = open("horse.schvung.equilab://x?navigationId=groupInvite&groupId=g-1", 2)
        assertEquals(listOf("TabActivity", "GroupActivity"), started.classes())
        assertEquals("g-1", started[1].getStringExtra(GroupActivity.getGroupIdKey()))
    }

    /** Invitations without their ids land on the start tab only; a trail invite with all ids opens the trail. */
    @Test
    fun invitesWithAndWithoutIds() {
        assertEquals(listOf("TabActivity"), open("horse.schvung.equilab://x?navigationId=groupInvite", 1).classes())
        assertEquals(listOf("TabActivity"), open("horse.schvung.equilab://x?navigationId=trailInvite&trailId=t1", 1).classes())
        val trail = open("horse.schvung.equilab://x?navigationId=trailInvite&trailId=t1&ownerId=o1&trainingId=r1", 3)
        assertEquals(listOf("TabActivity", "TrailListActivity", "TrailDetails"), trail.classes())
    }

    /** The navigation ids that pick a tab, and a friend request that opens the notification centre after it. */
    @Test
    fun navigationIdsAndFriendRequest() {
        val trends = open("horse.schvung.equilab://x?navigationId=trends", 1).single()
        assertEquals("trends", trends.getStringExtra("intent_chosen_tab"))
        assertEquals(listOf("TabActivity", "NotificationActivity"),
            open("horse.schvung.equilab://x?navigationId=home&friend-request-email=a@b.se", 2).classes())
    }

    /** A horse invitation opens the profile tab and makes an existing horse a favourite of the user. */
    @Test
    fun horseInviteAddsTheFavourite() {
        val horseId = "h-${UUID.randomUUID()}"
        Horse.documentRef(horseId).set(mapOf("id" to horseId, "name" to "Blixten")).done()
        val tabs = open("horse.schvung.equilab://x?horse-invite=$horseId", 2)
        assertEquals(TabFragment.PROFILE.tag, tabs.last().getStringExtra("intent_chosen_tab"))
        val uid = FirebaseAuth.getInstance().uid!!
        val end = System.currentTimeMillis() + 5_000
        var user: Map<String, Any>? = null
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            user = UserData.documentRef(uid).get().done().data
            if (user.toString().contains(horseId)) break
            Thread.sleep(20)
        }
        assertEquals(true, user.toString().contains(horseId))
    }

    /** An invitation to a horse that does not exist opens the profile tab and adds no favourite. */
    @Test
    fun unknownHorseInviteAddsNothing() {
        val tabs = open("horse.schvung.equilab://x?horse-invite=h-missing", 2)
        assertEquals(TabFragment.PROFILE.tag, tabs.last().getStringExtra("intent_chosen_tab"))
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(false, UserData.documentRef(FirebaseAuth.getInstance().uid!!).get().done().data.toString().contains("h-missing"))
    }

    private fun <T> Task<T>.done(): T {
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
