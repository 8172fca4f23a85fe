/*
 * Drives the notification settings screen under Robolectric against a freshly created signed-in
 * user, and checks that each switch's state is written to the user's `notifications` map. It also
 * checks that turning a switch on asks for `POST_NOTIFICATIONS`, and that a denied or cancelled
 * request sets the switch back off. The `@Before` method creates the account and its user
 * document. `stored()` then reads that document back through `done()`, which keeps running the
 * main looper until the Firestore task finishes. Permission answers are passed straight into the
 * activity's `onRequestPermissionsResult`, using the request Robolectric recorded.
 */
package horse.schvung.equilab.settings

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Switch
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SettingsNotificationsActivityTest {
    @Before
    fun signIn() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // A random address gives each test its own account, so switch values stored by one test
        // never show up in another; `done()` blocks until the sign-up task completes.
        auth.createUserWithEmailAndPassword("notes-${UUID.randomUUID()}@test.se", "secret12").done()
        // Creates the user document before any screen opens, so that the screen's writes and
        // `stored()`'s reads have a document to work on.
        UserData.documentRef(auth.uid!!).set(mapOf("id" to auth.uid)).done()
    }

    private fun open() = Robolectric.buildActivity(SettingsNotificationsActivity::class.java).setup().get()

    /**
     * The cast assumes the screen has already written a `notifications` map; if the field is
     * missing, the `as Map<*, *>` cast throws.
     */
    private fun stored() = UserData.documentRef(FirebaseAuth.getInstance().uid!!).get().done().get("notifications") as Map<*, *>

    /** A switch turned off is kept on the user and reads back off; turning it on asks for the permission first and a refusal keeps it off. */
    @Test
    fun weeklySummarySwitchIsKeptAndAsksPermission() {
        val screen = open()
        val weekly = screen.findViewById<Switch>(R.id.weekly_summary)
        weekly.isChecked = false
        assertEquals(false, stored()[NotificationType.WeeklySummary.id])
        // A second, freshly built screen shows the switch off, which proves the value is loaded
        // from the stored user and not just kept in the first view.
        assertEquals(false, open().findViewById<Switch>(R.id.weekly_summary).isChecked)

        weekly.isChecked = true
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // No dialog is shown, so the denial is handed to the activity with the same request code
        // and permission array it asked with.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, weekly.isChecked)
        assertEquals(false, stored()[NotificationType.WeeklySummary.id])
    }

    /** The near-stable switch asks for notifications when turned on; a grant keeps it on and stores it, a cancelled ask turns it off. */
    @Test
    fun nearStableSwitchGrantedOrCancelled() {
        val screen = open()
        val near = screen.findViewById<Switch>(R.id.nearStableNotifications)
        near.isChecked = false
        near.isChecked = true
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, near.isChecked)
        assertEquals(true, stored()[NotificationType.NearStable.id])

        near.isChecked = false
        near.isChecked = true
        val again = shadowOf(screen).lastRequestedPermission
        // Empty permission and result arrays are what Android delivers when a permission request
        // is cancelled rather than answered.
        screen.onRequestPermissionsResult(again.requestCode, emptyArray(), intArrayOf())
        assertEquals(false, near.isChecked)
        assertEquals(false, stored()[NotificationType.NearStable.id])
    }

    /**
     * Runs the main looper until the task completes, so callbacks posted to it get their turn; a
     * task that never completes makes this loop spin forever, and `result` rethrows a task
     * failure.
     */
    private fun <T> Task<T>.done(): T {
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
