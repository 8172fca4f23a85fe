/*
 * Drives the social tab in Robolectric against a freshly created Firebase user. The first test
 * opens the tab on its challenges page and reads the shown React root's properties. It then uses
 * the toolbar menu, and has the React bridge module ask for a post's like list. The second test
 * stores a challenge and a rider document whose progress passed a milestone. It waits for the
 * fragment to mark the challenges tab, then selects that tab. Finally it polls until a
 * CelebrationActivity starts and the milestone appears on the user document.
 */
package app.social

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.models.ChallengeMetadata
import horse.schvung.equilab.reactActivities.CelebrationActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.reactActivities.FindFriendsActivity
import horse.schvung.equilab.reactActivities.LikeList
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The social tab opens on the chosen page with its React component; its menu and the feed's likes open their screens. */
@RunWith(RobolectricTestRunner::class)
class SocialFeedJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper, so posted UI work happens before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks the view tree depth-first and collects every ReactRootView, including nested ones, in
     * child order.
     */
    private fun roots(view: View): List<ReactRootView> = if (view is ReactRootView) listOf(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList()

    /**
     * Pops started intents until one names type and discards the others. If the queue runs out
     * first, the !! throws and the test fails.
     */
    private fun started(type: Class<*>): Intent {
        while (true) {
            val next = shadowOf(app).nextStartedActivity!!
            if (next.component?.className == type.name) return next
        }
    }

    @Test
    fun challengesTabMenuAndLikes() {
        // Signs out first, so that the account created next is the signed-in user.
        FirebaseAuth.getInstance().signOut()
        // A random address makes each run create a new account; .result reads the task's outcome
        // directly.
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        // The user is put in the cache so the social screens find the id without loading it.
        DataCache.instance().saveUserData(UserData(id = uid))

        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.SOCIAL,
            SocialFeedFragment.SocialTab.CHALLENGES)).setup().get()
        idle()
        val social = tabs.currentFragment as SocialFeedFragment
        assertEquals(SocialFeedFragment.SocialTab.CHALLENGES, social.selectedTab)
        // Only the selected page's root is shown; single fails if none or more than one is
        // visible.
        val page = roots(social.requireView()).single { it.isShown }
        assertEquals(uid, page.appProperties!!.getString("userId"))
        // Only the key's presence is checked, not its value.
        assert(page.appProperties!!.containsKey("resetChallengeAbility"))

        social.requireView().findViewById<Toolbar>(R.id.social_feed_toolbar).menu
            .performIdentifierAction(R.id.menu_add_friends_from_feed, 0)
        started(FindFriendsActivity::class.java)

        // A post's likes, asked for by the feed's React view.
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        // Stands in for the feed's React view calling the native module with a post and its owner.
        module.presentLikeList(Arguments.makeNativeMap(mapOf("postId" to "p1", "ownerId" to uid)))
        val likes = started(LikeList::class.java)
        val list = Robolectric.buildActivity(LikeList::class.java, likes).setup().get()
        // The like list must hold exactly one React root, whose feed bundle carries the post and
        // owner ids passed in.
        val feed = roots(list.window.decorView).single().appProperties!!.getBundle("feed")!!
        assertEquals("p1", feed.getString("postId"))
        assertEquals(uid, feed.getString("ownerId"))
    }

    /** An expired challenge from before October 2023 whose old progress reached a milestone is celebrated on the challenges tab, and the milestone is kept. */
    @Test
    fun missedAchievementIsCelebratedAndKept() {
        FirebaseAuth.getInstance().signOut()
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        val db = FirebaseFirestore.getInstance()
        val challenge = "c-${UUID.randomUUID()}"
        // The user joins one challenge whose metadata already marks milestone "5".
        val user = UserData(id = uid, joinedChallenges = hashMapOf(challenge to ChallengeMetadata(challenge, "training_count",
            "2023-01-01T00:00:00.000Z", "2023-06-01T00:00:00.000Z", hashMapOf("5" to true), hashMapOf("android" to 1))))
        UserData.documentRef(uid).set(user).result
        DataCache.instance().saveUserData(user)
        // The rider's progress of 6.0 exceeds the goal of 5.0, so milestone 5 counts as reached.
        db.document("challenges/$challenge/riders/$uid").set(mapOf("goal" to 5.0, "progress" to 6.0)).result

        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.SOCIAL)).setup().get()
        val social = tabs.currentFragment as SocialFeedFragment
        // Polls for up to 10 s, idling the looper and sleeping 20 ms between tries, then asserts
        // the condition once more.
        fun waitFor(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10000
            while (!condition() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
            assertTrue(condition())
        }
        waitFor { social.challengeTabPending }
        // Drains every intent started so far, so the poll below sees only what selecting the tab
        // starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        social.selectTab(SocialFeedFragment.SocialTab.CHALLENGES)
        var celebration = false
        // nextStartedActivity removes each intent it returns, so the flag latches: a celebration
        // seen once stays counted on later polls.
        waitFor { celebration = celebration || shadowOf(app).nextStartedActivity?.component?.className == CelebrationActivity::class.java.name; celebration }
        // Waits until the milestone is written back under challengeAchievements for this
        // challenge.
        waitFor { db.document("users/$uid").get().result.get("challengeAchievements.$challenge.5") != null }
    }
}
