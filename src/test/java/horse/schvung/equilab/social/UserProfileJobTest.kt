/*
 * Checks the user profile screens: the React-hosted profile and the native one. The React
 * profile's launch properties come from the intent. Its options menu must track the stored
 * relationship between viewer and rider, before and after blocking. Bridge calls from its React
 * view must open the friend picker, QR scanner, referral share and other profiles with the right
 * extras. The native profile must list the rider's horses and show only the friend actions that
 * fit the relationship. Each test signs in a new user and seeds Firestore directly. It then runs
 * the main looper, in loops bounded by a deadline, until the menu or list catches up.
 */
package horse.schvung.equilab.social

import horse.schvung.equilab.duringTraining.network
import android.os.Looper
import horse.schvung.equilab.reactActivities.rootView
import com.facebook.react.bridge.Arguments
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.reactActivities.QRCodeScanActivity
import horse.schvung.equilab.reactActivities.ReferralsShareActivity
import horse.schvung.equilab.reactActivities.SelectFriendActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.network.App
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

/** Another rider's profile opens as the UserProfile component; its menu follows the friendship. */
@RunWith(RobolectricTestRunner::class)
class UserProfileJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * All relationship actions; filtering this list by visibility shows exactly which of them a
     * profile offers.
     */
    private val friendActions = listOf(R.id.menu_add_friend, R.id.menu_remove_friend, R.id.menu_friend_request,
        R.id.menu_friend_request_accept, R.id.menu_friend_request_decline, R.id.menu_friend_request_cancel,
        R.id.menu_friend_live_tracking_access, R.id.menu_friend_live_tracking_disable, R.id.menu_unblock)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun friendsProfileBlockAndNavigate() {
        FirebaseAuth.getInstance().signOut()
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        val friend = "friend-${UUID.randomUUID()}"
        (db.document("users/$friend/relationships/$uid").set(mapOf("status" to "accepted", "userId" to friend))).result

        val controller = Robolectric.buildActivity(UserProfileReactActivity::class.java,
            UserProfileReactActivity.createIntent(app, friend)).setup()
        idle()
        val profile = controller.get()
        // The properties the React root view was started with carry both the viewed rider and the
        // viewer.
        val props = rootView(profile.window.decorView)!!.appProperties!!
        assertEquals(friend, props.getString("profileUserId"))
        assertEquals(uid, props.getString("userId"))

        val menu = shadowOf(profile).optionsMenu
        assertTrue(menu.findItem(R.id.menu_remove_friend).isVisible)
        assertFalse(menu.findItem(R.id.menu_unblock).isVisible)

        // Blocking writes the viewer as blocker into both directions; the menu then offers unblock.
        shadowOf(profile).clickMenuItem(R.id.menu_block)
        // Waits up to five seconds, running the looper every 20 ms, for the menu to switch to
        // unblock after the relationship change is written.
        val deadline = System.currentTimeMillis() + 5000
        while (!menu.findItem(R.id.menu_unblock).isVisible && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertTrue(menu.findItem(R.id.menu_unblock).isVisible)
        assertFalse(menu.findItem(R.id.menu_remove_friend).isVisible)
        // The viewer's own relationship document now has status "blocked".
        assertEquals("blocked", (db.document("users/$uid/relationships/$friend").get()).result.getString("status"))

        // The React view asks the bridge for another rider's profile.
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        // A profile request from the bridge opens the native `UserProfileActivity` with the id in
        // the `userID` extra.
        module.navigateToUserProfile("u3")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, next.component!!.className)
        assertEquals("u3", next.getStringExtra("userID"))
    }

    @Test
    fun ownProfileHasNoRelationshipMenu() {
        FirebaseAuth.getInstance().signOut()
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        val profile = Robolectric.buildActivity(UserProfileReactActivity::class.java,
            UserProfileReactActivity.createIntent(app, uid)).setup().get()
        idle()
        // `findItem` gives `null`, so on one's own profile the block item is not in the menu at
        // all, not merely hidden.
        assertEquals(null, shadowOf(profile).optionsMenu.findItem(R.id.menu_block))
    }

    /** From the own profile's view a rider picks a friend, scans a QR code and shares a referral; each screen gets its properties. */
    @Test
    fun friendScreensFromTheProfileView() {
        FirebaseAuth.getInstance().signOut()
        val uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        val profile = Robolectric.buildActivity(UserProfileReactActivity::class.java,
            UserProfileReactActivity.createIntent(app, uid)).setup().get()
        val react = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
        // Tells the React context which activity is in front, so bridge navigation calls can start
        // screens from it.
        react.onHostResume(profile)
        // Takes the next started intent, checks that it targets the expected screen, and builds
        // that screen from it so its properties can be read.
        fun open(type: Class<out android.app.Activity>): android.app.Activity {
            val next = shadowOf(app).nextStartedActivity
            assertEquals(type.name, next.component!!.className)
            return Robolectric.buildActivity(type, next).setup().get()
        }
        fun android.app.Activity.props() = rootView(window.decorView)!!.appProperties!!
        react.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
            .navigateToSelectFriend(Arguments.makeNativeMap(mapOf("title" to "Co-rider", "horseId" to "h1")))
        val select = open(SelectFriendActivity::class.java) as SelectFriendActivity
        assertEquals("h1", select.props().getString("horseId"))
        assertEquals("Co-rider", select.supportActionBar!!.title)
        react.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!.navigateToQRCode()
        // The scanner is given the signed-in user's id without the caller passing it.
        assertEquals(uid, open(QRCodeScanActivity::class.java).props().getString("userId"))
        react.getNativeModule(NativeNavigationModule::class.java)!!.openReferralsShare("profile")
        assertEquals("profile", open(ReferralsShareActivity::class.java).props().getString("source"))
    }

    /** Another rider's native profile lists the rider's horses; a horse opens its profile. */
    @Test
    fun riderProfileListsHorses() {
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result
        val rider = "r-${UUID.randomUUID()}"
        val horse = "h-${UUID.randomUUID()}"
        db.document("horses/$horse").set(mapOf("id" to horse, "name" to "Storm", "ownerId" to rider)).result
        // The profile document lists the horse as a key of its `horses` map; the horse document
        // supplies the name shown in the row.
        db.document("profiles/$rider").set(mapOf("id" to rider, "horses" to mapOf(horse to true))).result
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java,
            android.content.Intent(app, UserProfileActivity::class.java).putExtra("userID", rider)).setup().get()
        val list = profile.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.horse_list)
        val deadline = System.currentTimeMillis() + 5000
        // Waits until the first row is bound to a view holder, so it can be clicked later.
        while (list.findViewHolderForAdapterPosition(0) == null && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        // a stranger: of the friend actions only "add friend" shows
        val menu = profile.findViewById<androidx.appcompat.widget.Toolbar>(R.id.user_profile_toolbar).menu
        // Shares the deadline with the list wait, so both waits together are bounded by five
        // seconds.
        while (menu.findItem(R.id.menu_add_friend)?.isVisible != true && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        // The rider has no relationship with the viewer, so the only friend action offered is
        // adding them as a friend.
        assertEquals(listOf(R.id.menu_add_friend), friendActions.filter { menu.findItem(it).isVisible })

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(HorseProfileActivity::class.java.name, next.component!!.className)
        // A horse row opens the horse profile with the horse's id in `horseID`.
        assertEquals(horse, next.getStringExtra("horseID"))
    }

    /** Declining another rider's friend request leaves "add friend" as the only friend action. */
    @Test
    fun decliningAFriendRequestLeavesOnlyAddFriend() {
        network(online = true)
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val rider = "r-${UUID.randomUUID()}"
        // A pending request written on the rider's side appears to the viewer as an incoming
        // request, with accept and decline offered.
        db.document("users/$rider/relationships/$uid").set(mapOf("status" to "pending", "userId" to rider)).result
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java,
            android.content.Intent(app, UserProfileActivity::class.java).putExtra("userID", rider)).setup().get()
        val menu = profile.findViewById<androidx.appcompat.widget.Toolbar>(R.id.user_profile_toolbar).menu
        val deadline = System.currentTimeMillis() + 5000
        while (menu.findItem(R.id.menu_friend_request_decline)?.isVisible != true && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        // Calling the selection handler directly runs the decline just as a tap on the menu item
        // would.
        profile.onOptionsItemSelected(menu.findItem(R.id.menu_friend_request_decline))
        // Reuses the same deadline, so the decline must finish within what is left of the five
        // seconds.
        while (menu.findItem(R.id.menu_add_friend).isVisible != true && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertEquals(listOf(R.id.menu_add_friend), friendActions.filter { menu.findItem(it).isVisible })
    }
}
