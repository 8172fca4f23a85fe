/*
 * Tests of group screens built on React views. Each test calls a native module directly on the
 * current React context, taking the place of the JavaScript side, and then checks which activity
 * was started for a result. It feeds a result back with receiveResult and reads the updated
 * appProperties of the React root view. The rootView helper defined here walks a view tree depth
 * first and returns the first ReactRootView, and the chat tests in this package use it too. The
 * last test launches MainActivity with several group push extras and checks the chain of screens
 * each one opens.
 */
package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.DialogFragment
import app.lannetro.launchMain
import app.lannetro.signInNewUser
import horse.schvung.equilab.MainActivity
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.promise
import horse.schvung.equilab.network.App
import horse.schvung.equilab.react.NativeNavigationModule
import horse.schvung.equilab.settings.LocationPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The React root view that a screen shows, found in its view tree. */
fun rootView(view: View): ReactRootView? = view as? ReactRootView
    ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rootView(g.getChildAt(it)) } }

/** Creating a group, the React view asks for a place; the picker's choice reaches the view's properties. */
@RunWith(RobolectricTestRunner::class)
class EditGroupJobTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun groupPlaceFromPicker() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        // An intent with no group id opens the form for creating a new group.
        val edit = Robolectric.buildActivity(EditGroupActivity::class.java, EditGroupActivity.createIntent(app)).setup().get()
        val root = rootView(edit.window.decorView)!!
        // The React view's userId property is the uid of the account just created.
        assertEquals(uid, root.appProperties!!.getString("userId"))

        // Asking for the group's place must start the location picker for a result, not as a plain
        // activity.
        App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(NativeNavigationModule::class.java)!!
            .updateGroupLocation(Arguments.makeNativeMap(mapOf("latitude" to 59.86, "longitude" to 17.64)))
        // nextStartedActivityForResult gives the intent and its request code, and receiveResult
        // below needs the same intent to send the answer back.
        val open = shadowOf(edit).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, open.intent.component!!.className)

        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, open.intent).setup().get()
        // Running the posted work lets the picker set its place before confirm is clicked.
        idle()
        picker.findViewById<View>(R.id.confirm_button).performClick()
        val deadline = System.currentTimeMillis() + 5000
        // The confirm step finishes the picker asynchronously, so the test waits up to five
        // seconds for that.
        while (!picker.isFinishing && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent
        // The picker returns the same latitude that went in, to within 1e-6.
        assertEquals(59.86, chosen.getDoubleExtra("latitude", 0.0), 1e-6)

        // receiveResult delivers the picker's answer to the edit screen's onActivityResult under
        // the original request code.
        shadowOf(edit).receiveResult(open.intent, Activity.RESULT_OK, chosen)
        val location = root.appProperties!!.getBundle("location")!!
        assertEquals(17.64, location.getDouble("longitude"), 1e-6)
        // The location bundle has an address key, though its value is not checked.
        assertTrue(location.containsKey("address"))

        // the view asks for the place's address; the phone's geocoder knows none for it, so the answer is a rejection
        val answers = mutableListOf<Pair<String, Any?>>()
        // promise(answers) records each resolve or reject as a pair, with its value.
        App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
            .getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!.geocodeCoordinatesCoroutine(59.86, 17.64, promise(answers))
        val end = System.currentTimeMillis() + 5000
        while (answers.isEmpty() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // Exactly one answer must arrive, and it must be a rejection.
        assertEquals(listOf("reject"), answers.map { it.first })
    }

    /** The group's type comes back from its selector into the view; the picture and a trail's picture open the picker sheet, whose cancel answers the trail's promise. */
    @Test
    fun groupTypeAndPicturesFromReact() {
        signInNewUser()
        val edit = Robolectric.buildActivity(EditGroupActivity::class.java, EditGroupActivity.createIntent(app)).setup().get()
        val module = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!.getNativeModule(NativeNavigationModule::class.java)!!
        // Asking for a type opens the selector with the current type as initialType.
        module.updateGroupType("stable")
        val open = shadowOf(edit).nextStartedActivityForResult
        assertEquals(SelectGroupTypeActivity::class.java.name, open.intent.component!!.className)
        assertEquals("stable", open.intent.getStringExtra("initialType"))
        // The selector's result, "club", must replace the view's type property.
        shadowOf(edit).receiveResult(open.intent, Activity.RESULT_OK, Intent().putExtra("type", "club"))
        assertEquals("club", rootView(edit.window.decorView)!!.appProperties!!.getString("type"))
        module.updateGroupPicture()
        idle()
        // The picture request must show the sheet with this tag on the edit screen.
        assertTrue(edit.supportFragmentManager.findFragmentByTag("Picture and Video sheet") != null)

        // The trail screen is built last, and the test then looks for the pick-image sheet on its
        // fragment manager.
        val trail = Robolectric.buildActivity(EditTrail::class.java, EditTrail.createIntent(app, "t-1")).setup().get()
        val answers = mutableListOf<Pair<String, Any?>>()
        module.pickImage(promise(answers))
        idle()
        (trail.supportFragmentManager.findFragmentByTag("Picture and Video sheet") as DialogFragment).dialog!!.cancel()
        idle()
        // Cancelling the sheet must resolve the promise exactly once, with null.
        assertEquals(listOf("resolve" to null), answers)
    }

    /** A member invites from a new group's view, opens its notification settings and leaves it. */
    @Test
    fun memberInvitesSetsNotificationsAndLeaves() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1").result.user!!.uid
        val db = FirebaseFirestore.getInstance()
        val group = "g-${UUID.randomUUID()}"
        // The group is owned by another user ("o1"), so the new user is only a member.
        db.document("stables/$group").set(mapOf("id" to group, "name" to "Riders", "ownerId" to "o1")).result
        val user = UserData(id = uid, stables = hashMapOf(group to true))
        UserData.documentRef(uid).set(user).result
        DataCache.instance().saveUserData(user)
        val view = Robolectric.buildActivity(GroupActivity::class.java, GroupActivity.createIntent(app, group)).setup().get()
        val react = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
        // The group screen is marked as the React context's resumed host before the module calls
        // below.
        react.onHostResume(view)

        // The invite opens with its last flag set, and the back step below is checked in that
        // case.
        react.getNativeModule(NativeNavigationModule::class.java)!!.openGroupInvite(group, "https://l.example/i", "Riders", true)
        val invite = shadowOf(view).nextStartedActivityForResult
        val inviteScreen = Robolectric.buildActivity(GroupInviteActivity::class.java, invite.intent).setup().get()
        assertEquals("https://l.example/i", rootView(inviteScreen.window.decorView)!!.appProperties!!.getString("inviteLink"))
        // Back from an invite opened after creating the group tells the caller so.
        val bar = inviteScreen.findViewById<Toolbar>(R.id.react_base_toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The test expects this exact result code from the back press on the invite screen.
        assertEquals(20408, shadowOf(inviteScreen).resultCode)
        val menu = view.findViewById<Toolbar>(R.id.react_base_toolbar).menu
        // performIdentifierAction triggers the menu item as a tap would, and the settings screen
        // gets the group's id.
        menu.performIdentifierAction(R.id.menu_notification_settings, 0)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(GroupNotificationSettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(group, settings.getStringExtra("groupId"))

        menu.performIdentifierAction(R.id.menu_group_leave, 0)
        // Leaving works asynchronously, so the test waits up to five seconds for the React event.
        val deadline = System.currentTimeMillis() + 5000
        while (react.emittedEvents.none { it.first == "onLeftStable" } && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertTrue(react.emittedEvents.any { it.first == "onLeftStable" })
        // After leaving, the user's document must no longer hold the group under stables.
        assertEquals(null, db.document("users/$uid").get().result.get("stables.$group"))
    }

    /** Group pushes open the profile tab and the group; a comment push also opens the post's comments, a post push without its post only the tab. */
    @Test
    fun groupPushesOpenGroupAndComments() {
        signInNewUser()
        // Each call launches MainActivity with the given extras and pairs each started screen's
        // short class name with its intent.
        fun open(vararg extras: Pair<String, String>) = launchMain(Intent(app, MainActivity::class.java)
            .apply { extras.forEach { putExtra(it.first, it.second) } }).map { it.component!!.className.substringAfterLast('.') to it }
        val comment = open("notificationId" to "groupPostComment", "groupId" to "g1", "postId" to "p1")
        // A comment push opens the tab, the group and the post's comments.
        assertEquals(listOf("TabActivity", "GroupActivity", "CommentSocialActivity"), comment.map { it.first })
        assertEquals("g1", comment[1].second.getStringExtra("groupId"))
        // The comments screen gets the post as a bundle marked as a group post.
        val post = comment[2].second.getBundleExtra("postContentMap")!!
        assertEquals("p1", post.getString("id"))
        assertTrue(post.getBoolean("isGroupPost"))
        // An invite push opens only the tab screen and the group.
        assertEquals(listOf("TabActivity", "GroupActivity"), open("notificationId" to "groupInvite", "groupId" to "g1").map { it.first })
        // A like push on a post opens only the tab screen.
        assertEquals(listOf("TabActivity"), open("notificationId" to "groupPostLike", "groupId" to "g1").map { it.first })
    }
}
