/*
 * Robolectric tests of horse handling across screens: adding a horse in EditHorseActivity and
 * landing on its profile, saving an edited horse at a stable, refusing to add a horse without a
 * name, and picking the active horse from the manual-entry screen, the start tab's React module
 * and a stable's shared-horse list. A fresh Firebase user is created before each test and its
 * UserData cached, and the tests seed Firestore documents under horses, stables, users and
 * profiles with random ids so runs do not collide. Results are read from the popped
 * started-activity intents, from Firestore documents read back, and from ActiveHorseHandler
 * together with ReactCommunicator's map of the active horse. Loading that finishes later is
 * awaited by loops that idle the looper and sleep until a deadline.
 */
package horse.schvung.equilab.settings

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lannetro.HorseListAdapter
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.social.SharedHorsesSelectorActivity
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.ActiveHorsesHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.training.AddManualTrainingActivity
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.promise
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.reactActivities.RecordPromotionActivity
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.social.HorseProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** A signed-in rider adds a horse, which opens its profile; an unnamed new horse is not written. */
@RunWith(RobolectricTestRunner::class)
class HorseJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by signIn before each test, and again when a test calls signIn itself.
     */
    private lateinit var uid: String

    /**
     * Runs before each test: signs out whoever is current, creates a user with a random address
     * and caches an id-only UserData for it, so every test starts as a new rider.
     */
    @Before
    fun signIn() {
        FirebaseAuth.getInstance().signOut()
        val result = (FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@x.se", "secret1")).result
        uid = result.user!!.uid
        DataCache.instance().saveUserData(UserData(id = uid))
    }

    /**
     * Runs every task posted to the main looper, so work posted by click handlers is done before
     * the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun addHorseOpensItsProfile() {
        val edit = Robolectric.buildActivity(EditHorseActivity::class.java, Intent(app, EditHorseActivity::class.java)).setup().get()
        // The name has surrounding spaces and a lower-case first letter; the asserts below expect
        // it stored as "Blaze".
        edit.findViewById<android.widget.EditText>(R.id.horsesettings_name).setText("  blaze ")
        edit.findViewById<android.view.View>(R.id.saveButton).performClick()
        idle()

        // The record promotion starts on top of the new horse's profile.
        assertEquals(RecordPromotionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Intents pop in start order, so the promotion is popped first to reach the profile.
        val profile = shadowOf(app).nextStartedActivity
        assertEquals(HorseProfileActivity::class.java.name, profile.component!!.className)
        val horseId = profile.getStringExtra("horseID")!!
        assertEquals(uid, profile.getStringExtra("ownerID"))
        val doc = (FirebaseFirestore.getInstance().document("horses/$horseId").get()).result
        assertEquals("Blaze", doc.getString("name"))
        // The user's document gains a horses entry for the new id set to true, read through a
        // dotted field path.
        assertEquals(true, (FirebaseFirestore.getInstance().document("users/$uid").get()).result.get("horses.$horseId"))
        assertTrue(edit.isFinishing)

        val shown = Robolectric.buildActivity(HorseProfileActivity::class.java, profile).setup().get()
        // Lets the profile load the horse before its toolbar title is read.
        idle()
        assertEquals("Blaze", shown.findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.horse_profile_collapsingtoolbar).title)
    }

    /** An edited horse keeps the stable it is kept at, also one the rider isn't a member of, and stays listed among that stable's horses. */
    @Test
    fun editedHorseStaysAtItsStable() {
        val db = FirebaseFirestore.getInstance()
        val stable = "s-${UUID.randomUUID()}"
        val horse = "h-${UUID.randomUUID()}"
        // The stable already lists another horse, and the rider's cached UserData names no
        // stables, so the rider is not a member.
        db.document("stables/$stable").set(mapOf("id" to stable, "name" to "Hill", "horses" to mapOf("other" to true))).result
        db.document("horses/$horse").set(mapOf("id" to horse, "name" to "Dun", "ownerId" to uid, "stableId" to stable)).result
        val edit = Robolectric.buildActivity(EditHorseActivity::class.java, Intent(app, EditHorseActivity::class.java).putExtra("horseID", horse)).setup().get()
        // Waits, up to 300 rounds of idling plus a 10 ms sleep, until the stable's name shows, so
        // the save runs with the horse and its stable loaded.
        for (i in 0 until 300) { idle(); if (edit.findViewById<TextView>(R.id.stable_name).text.toString() == "Hill") break; Thread.sleep(10) }
        edit.findViewById<android.view.View>(R.id.saveButton).performClick()
        idle()

        assertTrue(edit.isFinishing)
        assertEquals(stable, db.document("horses/$horse").get().result.getString("stableId"))
        // The stable's horses map keeps its earlier entry and gains the edited horse.
        assertEquals(mapOf("other" to true, horse to true), db.document("stables/$stable").get().result.get("horses"))
    }

    @Test
    fun newHorseWithoutNameAsksAndWritesNothing() {
        val edit = Robolectric.buildActivity(EditHorseActivity::class.java, Intent(app, EditHorseActivity::class.java)).setup().get()
        // Saves with the name field left empty.
        edit.findViewById<android.view.View>(R.id.saveButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog is shown instead of any new screen.
        assertTrue(shadowOf(app).nextStartedActivity == null)
        // The negative button leaves without adding the horse.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(edit.isFinishing)
        // Passes whether the document is missing or only lacks a horses key.
        assertFalse((FirebaseFirestore.getInstance().document("users/$uid").get()).result.data?.containsKey("horses") == true)
    }

    /** On the manual entry screen the rider picks the active horse from the list; picking it again clears it. */
    @Test
    fun chooseActiveHorse() {
        val db = FirebaseFirestore.getInstance()
        // Maps a new random id to each of the two names.
        val horses = listOf("Blaze", "Storm").associateBy { "h-${UUID.randomUUID()}" }
        horses.forEach { (id, name) -> db.document("horses/$id").set(mapOf("id" to id, "name" to name, "ownerId" to uid)).result }
        // The profile document and the cached UserData both list the two horses.
        db.document("profiles/$uid").set(mapOf("id" to uid, "horses" to horses.mapValues { true })).result
        DataCache.instance().saveUserData(UserData(id = uid, horses = HashMap(horses.mapValues { true })))
        // No active horse at the start, so the first pick sets one.
        ActiveHorseHandler.setActiveHorse(null)
        val button = Robolectric.buildActivity(AddManualTrainingActivity::class.java, Intent(app, AddManualTrainingActivity::class.java))
            .setup().get().findViewById<android.view.View>(R.id.horse_profile_view)
        // Opens the picker and, for up to 5 s, idles and sleeps until a showing platform
        // AlertDialog lists the named horse, then clicks that row; if the name never appears the
        // index stays -1 and the asserts after the call fail.
        fun pick(name: String) {
            button.performClick()
            val deadline = System.currentTimeMillis() + 5000
            var index = -1
            while (index < 0 && System.currentTimeMillis() < deadline) {
                idle(); Thread.sleep(20)
                // continue skips to the next round while no dialog is showing yet.
                val list = (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.takeIf { it.isShowing }?.listView ?: continue
                index = (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as HorseListAdapter.HorseListAdapterValue).name == name } ?: -1
                if (index >= 0) list.performItemClick(null, index, 0)
            }
            idle()
        }
        pick("Storm")
        assertEquals("Storm", ActiveHorseHandler.activeHorse?.name)
        assertEquals("Storm", button.findViewById<TextView>(R.id.horse_name).text.toString())
        // The active horse as the React views read it, through horseToMap with a null argument.
        assertEquals("Storm", ReactCommunicator.horseToMap(null)?.getString("name"))
        // Picking the active horse again clears it.
        pick("Storm")
        assertNull(ActiveHorseHandler.activeHorse)
        // the React views' active horse follows
        assertNull(ReactCommunicator.horseToMap(null))
    }

    /** A rider who signs in after another signed out chooses, on the start tab, among the own horses. */
    @Test
    fun aRiderSigningInAfterAnotherChoosesAmongOwnHorses() {
        ActiveHorsesHandler.getInstance() // made while the rider before was signed in
        // signIn signs out the earlier rider and creates the new one, so the handler made above
        // outlives the change of user.
        signIn()
        val db = FirebaseFirestore.getInstance()
        val horse = "h-${UUID.randomUUID()}"
        db.document("horses/$horse").set(mapOf("id" to horse, "name" to "Storm", "ownerId" to uid)).result
        // The horse is listed in both the users and the profiles document of the new rider.
        for (doc in listOf("users/$uid", "profiles/$uid")) db.document(doc).set(mapOf("id" to uid, "horses" to mapOf(horse to true))).result
        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.START)).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the handler to list the new rider's horse.
        while (ActiveHorsesHandler.getInstance().getHorses().none { it.id == horse } && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }

        val react = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!
        // Makes the tab the React host's resumed activity before the module is called.
        react.onHostResume(tabs)
        react.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!.selectHorse(null, false, promise(mutableListOf()))
        idle()
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog // not the "add a horse" dialog
        // The first row offered is the new rider's horse.
        assertEquals(horse, (picker.listView.adapter.getItem(0) as HorseListAdapter.HorseListAdapterValue).id)
    }

    /** A stable member picks one of the stable's shared horses as the active horse; its unshared horses are not offered. */
    @Test
    fun chooseSharedStableHorse() {
        val db = FirebaseFirestore.getInstance()
        val stable = "s-${UUID.randomUUID()}"
        val shared = "h-${UUID.randomUUID()}"
        val private = "h-${UUID.randomUUID()}"
        // Both horses belong to another owner and are kept at the stable; only one is marked
        // shared.
        for ((id, isShared) in listOf(shared to true, private to false))
            db.document("horses/$id").set(mapOf("id" to id, "name" to id, "ownerId" to "other", "stableId" to stable, "sharedHorse" to isShared)).result
        DataCache.instance().saveUserData(UserData(id = uid, stables = hashMapOf(stable to true)))
        // The cached stable lists both horses, so the unshared one has to be left out by the
        // selector itself.
        DataCache.instance().saveStable(Stable(id = stable, horses = hashMapOf(shared to true, private to true)))
        ActiveHorseHandler.setActiveHorse(null)

        val selector = Robolectric.buildActivity(SharedHorsesSelectorActivity::class.java,
            SharedHorsesSelectorActivity.createIntent(app, stable)).setup().get()
        val list = selector.findViewById<RecyclerView>(R.id.horse_list)
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the first row to be bound.
        while (list.findViewHolderForAdapterPosition(0) == null && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        // Exactly one row, because the unshared horse is not offered.
        assertEquals(1, list.adapter!!.itemCount)
        // Tapping the row sets that horse as active and closes the selector.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(shared, ActiveHorseHandler.activeHorse?.id)
        assertTrue(selector.isFinishing)
    }
}
