/*
 * Exercises the stable screens end to end under Robolectric, reading results back from Firestore.
 * The screens covered are the stable chooser (create or cancel), the edit screen with its
 * map-based move, and the stable profile (join, leave, team chat badge). Each test starts from a
 * new signed-in user whose `UserData` is put into `DataCache`, since these screens read the user
 * from the cache. When a test changes the user's stables, it updates the cache itself before
 * opening the next screen. Asynchronous work is driven by running the main looper, either once
 * through `idle()` or repeatedly through `waitFor` until a condition holds or ten seconds pass.
 */
package horse.schvung.equilab.settings.stable

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserChat
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.reactActivities.ChatActivity
import horse.schvung.equilab.settings.EditStableActivity
import horse.schvung.equilab.social.StableProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** A rider creates a stable on the map, becomes its member and edits it. */
@RunWith(RobolectricTestRunner::class)
class StableJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the Firestore instance at that moment rather than one captured
     * when the test object was built.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().signOut()
        // A random address gives each test a user with no stables and no chats.
        uid = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result.user!!.uid
        DataCache.instance().saveUserData(UserData(id = uid))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * `is_add_stable` opens the chooser in add mode; the looper is run once so its setup callbacks
     * have finished before the test touches views.
     */
    private fun chooser() = Robolectric.buildActivity(StableChooseActivity::class.java,
        Intent(app, StableChooseActivity::class.java).putExtra("is_add_stable", true)).setup().get().also { idle() }

    @Test
    fun createStableThenEditIt() {
        val choose = chooser()
        choose.findViewById<EditText>(R.id.editTextStableName).setText("North barn")
        // The position is locked before adding; the enabled check on the next line comes after
        // both the name and the lock are set.
        choose.findViewById<View>(R.id.intro_lockposition).performClick()
        val add = choose.findViewById<View>(R.id.introAddNewStable)
        assertTrue(add.isEnabled)
        add.performClick()
        idle()
        // 20400 is the result code the chooser sets after adding a stable; the back button gives
        // 20402 instead.
        assertEquals(20400, shadowOf(choose).resultCode)
        assertTrue(choose.isFinishing)
        // `single()` also asserts that exactly one stable was linked to the user.
        val stableId = ((db.document("users/$uid").get()).result.get("stables") as Map<*, *>).keys.single() as String
        val stable = (db.document("stables/$stableId").get()).result
        assertEquals("North barn", stable.getString("name"))
        assertEquals(uid, stable.getString("ownerId"))

        // The user's document now lists the stable, so its cached copy opens in the edit screen.
        DataCache.instance().saveUserData(UserData(id = uid, stables = hashMapOf(stableId to true)))
        val edit = Robolectric.buildActivity(EditStableActivity::class.java,
            Intent(app, EditStableActivity::class.java).putExtra("stableID", stableId)).setup().get()
        // Its place is moved on the map.
        edit.findViewById<View>(R.id.changeStableLocation).performClick()
        // The move screen is built from the intent the edit screen started for a result, so it
        // gets the same extras.
        val move = Robolectric.buildActivity(StableChangeLocActivity::class.java,
            shadowOf(edit).nextStartedActivityForResult.intent).setup().get()
        idle()
        (move.supportFragmentManager.findFragmentById(R.id.mapStables) as SupportMapFragment)
            .getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(57.7, 11.97), 15f)) }
        idle()
        move.findViewById<View>(R.id.intro_lockposition_change).performClick()
        // 24003 is the result code the move screen sets once the new position is locked, and the
        // stable's latitude is already stored at that point.
        assertEquals(24003, shadowOf(move).resultCode)
        assertEquals(57.7, (db.document("stables/$stableId").get()).result.getDouble("lat")!!, 1e-6)
        // Lowercase with a trailing space; the stored name is expected as "South barn", trimmed
        // and with a capital first letter.
        edit.findViewById<EditText>(R.id.usersettings_stable_name).setText("south barn ")
        // The second access entry is stored as `privacy` "private".
        edit.findViewById<Spinner>(R.id.usersettings_stable_access).setSelection(1)
        edit.findViewById<View>(R.id.finishButton).performClick()
        idle()
        assertTrue(edit.isFinishing)
        val edited = (db.document("stables/$stableId").get()).result
        assertEquals("South barn", edited.getString("name"))
        assertEquals("private", edited.getString("privacy"))
    }

    @Test
    fun shortNameCannotBeAddedAndBackCancels() {
        val choose = chooser()
        choose.findViewById<View>(R.id.intro_lockposition).performClick()
        // Two characters are too short, so adding stays disabled even with the position locked.
        choose.findViewById<EditText>(R.id.editTextStableName).setText("Ab")
        assertFalse(choose.findViewById<View>(R.id.introAddNewStable).isEnabled)
        choose.findViewById<View>(R.id.introStableBack).performClick()
        assertEquals(20402, shadowOf(choose).resultCode)
        // `data` is `null` when the user document does not exist, so an absent document counts as
        // having no `stables` field.
        assertFalse(((db.document("users/$uid").get()).result.data ?: emptyMap<String, Any>()).containsKey("stables"))
    }

    /**
     * Runs the main looper every 20 ms for up to ten seconds and stops as soon as the condition
     * holds; the final assertion fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        assertTrue(condition())
    }

    /** From a stable's profile a rider joins it, and a member leaves it. */
    @Test
    fun joinAndLeaveFromProfile() {
        val stable = "s-${UUID.randomUUID()}"
        db.document("stables/$stable").set(mapOf("id" to stable, "name" to "Hill barn", "ownerId" to "someone")).result
        // A lambda, so each call builds a fresh profile screen that reads the membership state as
        // it is at that moment.
        val profile = { Robolectric.buildActivity(StableProfileActivity::class.java,
            Intent(app, StableProfileActivity::class.java).putExtra("stableID", stable)).setup().get().also { idle() } }
        profile().findViewById<View>(R.id.stable_join_button).performClick()
        // The dotted path reads the entry for this stable inside the user's `stables` map.
        waitFor { db.document("users/$uid").get().result.get("stables.$stable") == true }

        // The profile reads membership from the cache, so the cache must show the rider as a
        // member before the leave item can be used.
        DataCache.instance().saveUserData(UserData(id = uid, stables = hashMapOf(stable to true)))
        shadowOf(profile()).clickMenuItem(R.id.menu_leave_stable)
        waitFor { db.document("users/$uid").get().result.get("stables.$stable") == null }
        val events = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!.emittedEvents
        // Leaving must also be reported to the React side as an `onLeftStable` event.
        waitFor { events.any { it.first == "onLeftStable" } }
    }

    /** The team chat's badge follows the rider's chats while the profile is open, on the main thread. */
    @Test
    fun teamChatBadgeFollowsSeenMessages() {
        val stable = "s-${UUID.randomUUID()}"
        db.document("stables/$stable").set(mapOf("id" to stable, "name" to "Hill barn", "ownerId" to "someone")).result
        // The team chat for this stable starts with two unseen messages, which the badge is
        // expected to show.
        val user = UserData(id = uid, stables = hashMapOf(stable to true), chats = hashMapOf("c-$stable" to UserChat(stableId = stable, unseenCount = 2)))
        UserData.documentRef(uid).set(user).result
        DataCache.instance().saveUserData(user)
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on other threads are collected instead of ending the run; the previous
        // handler is put back in `finally`.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val profile = Robolectric.buildActivity(StableProfileActivity::class.java,
                Intent(app, StableProfileActivity::class.java).putExtra("stableID", stable)).setup().get()
            // Its first frame is drawn, so a later change of its views asks the window for a layout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val badge = profile.findViewById<TextView>(R.id.badge_number)
            assertEquals("2", badge.text.toString())
            // Callbacks run in the order they were registered, so this one runs once the profile's has.
            var profileCalled = false
            // Sets the flag once the cached user shows zero unseen messages for this chat.
            DataCache.instance().userDataListeners["after profile"] = { profileCalled = it.chats!!["c-$stable"]!!.unseenCount == 0 }
            profile.findViewById<View>(R.id.team_chat_card).performClick()
            // Opening the chat screen from the intent the team chat card started is what marks the
            // messages as seen.
            Robolectric.buildActivity(ChatActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            // Stops waiting once the listener has seen the update or any thread has thrown, so a
            // crash is reported rather than a timeout.
            waitFor { profileCalled || uncaught.isNotEmpty() }
            assertEquals(emptyList<Throwable>(), uncaught)
            // The badge must be hidden after the update, and must not have been changed from a
            // thread that raised an exception.
            assertEquals(View.GONE, badge.visibility)
        } finally {
            DataCache.instance().userDataListeners.remove("after profile")
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
