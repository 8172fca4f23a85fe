/*
 * Runs the main tab screen with a signed-in user. The tab tests check that one tab is shown at a
 * time while every tab's fragment stays added, and that unseen counts stored on the user show as
 * badges. They also check that a second tap on the start tab is forwarded to React, and that
 * opening the feed resets the user's unseen feed count. A separate test stores premium locally
 * that the new user does not have, and expects the ended-premium dialog to appear and premium to
 * be dropped.
 */
package horse.schvung.equilab.tabs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.duringTraining.poll
import app.lannetro.AppUtils
import app.lannetro.launchMain
import app.lannetro.signInNewUser
import org.robolectric.shadows.ShadowAlertDialog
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
class TabActivityTest {
    /**
     * A tab counts as shown when its container `FrameLayout` is `VISIBLE`; the result keeps the
     * enum order.
     */
    private fun visibleTabs(activity: TabActivity) = TabFragment.values()
        .filter { activity.findViewById<FrameLayout>(it.containerViewId).visibility == View.VISIBLE }

    @Test
    fun tabsOpenTheirFragmentsAndBadgesShowTheUnseenCount() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("tabs-${UUID.randomUUID()}@test.se", "secret12").result
        // Three unseen notifications and two unseen feed posts, so the profile badge has something
        // to show and the feed count can later drop to zero.
        UserData.documentRef(auth.uid!!).set(mapOf("unseenNotificationCount" to 3L, "unseenFeedPostCount" to 2L)).result
        val app = RuntimeEnvironment.getApplication()

        val activity = Robolectric.buildActivity(TabActivity::class.java,
            TabActivity.createTabIntent(app, TabFragment.TRENDS)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(TabFragment.TRENDS), visibleTabs(activity))
        // Every tab's fragment is added, even though only the trends tab is visible.
        TabFragment.values().forEach { assertEquals(true, activity.fragments[it]?.isAdded) }
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val profileItem = navigation.findViewById<ViewGroup>(R.id.tab_profile)
        // The last child of the profile item is its badge, which is visible because the user has
        // unseen notifications.
        assertEquals(View.VISIBLE, profileItem.getChildAt(profileItem.childCount - 1).visibility)

        // a tap on the start tab, then on the feed tab, which clears the unseen feed posts
        navigation.findViewById<View>(R.id.tab_start_fragment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(TabFragment.START), visibleTabs(activity))
        // a second tap on it tells its React screen
        val events = App.instance().reactNativeHost.reactInstanceManager.currentReactContext!!.emittedEvents
        // Counting before and after the tap shows that exactly one `onTrackTabClicked` event comes
        // from tapping the start tab while it is already selected.
        val tapped = events.count { it.first == "onTrackTabClicked" }
        navigation.findViewById<View>(R.id.tab_start_fragment).performClick()
        assertEquals(tapped + 1, events.count { it.first == "onTrackTabClicked" })
        navigation.findViewById<View>(R.id.tab_social_feed).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(TabFragment.SOCIAL), visibleTabs(activity))
        // Opening the feed writes the user's unseen feed post count back to 0.
        assertEquals(0L, UserData.documentRef(auth.uid!!).get().result.get("unseenFeedPostCount"))
    }

    @Test
    fun premiumThatTheServerNoLongerGivesShowsTheEndedDialog() {
        signInNewUser()
        // the phone still holds the premium of an earlier subscription; the server answers none
        PremiumCache.getInstance().storePremiumState(PremiumState(hasPremium = true, userProperty = "Premium-stable"))
        val activity = Robolectric.buildActivity(TabActivity::class.java, launchMain().single()).setup().get()
        // `poll` waits until an alert dialog is on screen and returns it.
        val dialog = poll { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals(activity.getString(R.string.premium_grace_period_ended), shadowOf(dialog).title)
        // Once the dialog is shown, the app no longer treats the user as premium.
        assertEquals(false, AppUtils.hasPremium())
    }
}
