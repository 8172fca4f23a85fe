/*
 * Drives the social feed's bell under Robolectric against Firebase. The test writes
 * unseenNotificationCount on the user document, reads the badge text, sets the count to zero, and
 * then clicks the bell, which must start the notification centre with the user's id in its React
 * root. Firebase tasks are awaited through done(), and the main looper is idled after each write
 * so listeners can deliver the new count to the view.
 */
package horse.schvung.equilab.reactActivities

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.facebook.react.ReactRootView
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.models.enums.TabFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    /** The feed's bell shows the unseen count, follows it, and opens the notification centre for the user. */
    @Test
    fun bellBadgeOpensNotificationCentre() {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.createUserWithEmailAndPassword("bell-${UUID.randomUUID()}@test.se", "secret12").done()
        val user = UserData.documentRef(auth.uid!!)
        // A count of 3 must show as badge text "3". The later merge to zero must hide the badge,
        // not show "0".
        user.set(mapOf("id" to auth.uid, "unseenNotificationCount" to 3L)).done()
        val app = RuntimeEnvironment.getApplication()
        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.SOCIAL)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = tabs.findViewById<Toolbar>(R.id.social_feed_toolbar)
        val bell = toolbar.menu.findItem(R.id.menu_notification).actionView!!
        val badge = bell.findViewById<TextView>(R.id.badge_number)
        assertEquals("3", badge.text.toString())
        user.set(mapOf("unseenNotificationCount" to 0L), SetOptions.merge()).done()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, badge.visibility)

        // Drains the activities started while the tabs were built, so the intent read after the
        // click is the bell's own.
        while (shadowOf(app).nextStartedActivity != null) Unit
        bell.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, next.component!!.className)
        val centre = Robolectric.buildActivity(NotificationActivity::class.java, next).setup().get()
        val root = centre.findViewById<View>(R.id.react_native_base_view).let { (it as android.view.ViewGroup).getChildAt(0) as ReactRootView }
        assertEquals(auth.uid, root.appProperties!!.getString("userId"))
    }

    /**
     * Spins the main looper until the task completes, since its callbacks are posted there, and
     * then returns the result; a failed task throws from result.
     */
    private fun <T> Task<T>.done(): T {
        while (!isComplete) shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
