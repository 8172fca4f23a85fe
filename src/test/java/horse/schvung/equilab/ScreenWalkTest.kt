package horse.schvung.equilab

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lannetro.launchMain
import app.lannetro.signInNewUser
import app.lannetro.startedActivities
import com.google.firebase.auth.FirebaseAuth
import launcher.startProviders
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The screens from the start on a phone of 360 by 740 dp, walked by touch: the start screen, sign-up,
 * log-in and each tab. On each, every control and text has a size, lies on the screen (or in a view
 * that scrolls) and is the view that a tap at its middle reaches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class ScreenWalkTest {
    private val app = RuntimeEnvironment.getApplication().also { startProviders(it) }
    private val faults = mutableListOf<String>()

    /** The clickable view that a tap at (x, y) reaches: Android hands a touch to the top view first. */
    private fun tapped(view: View, x: Int, y: Int): View? {
        val seen = Rect()
        if (view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(seen) || !seen.contains(x, y)) return null
        if (view is ViewGroup) for (i in view.childCount - 1 downTo 0) tapped(view.getChildAt(i), x, y)?.let { return it }
        return view.takeIf { it.isClickable }
    }

    private fun inside(view: View, type: Class<*>): Boolean = generateSequence(view.parent) { it.parent }.any { type.isInstance(it) }

    private fun check(activity: Activity) {
        val root = activity.window.decorView
        fun check(view: View) {
            if (view.visibility != View.VISIBLE) return
            val control = view.hasOnClickListeners() || view is EditText
            if (control || view is TextView && view.text.isNotBlank()) {
                val name = "${activity.javaClass.simpleName}: ${view.javaClass.simpleName} " +
                    (if (view.id > 0) activity.resources.getResourceEntryName(view.id) else "") + " '${(view as? TextView)?.text ?: ""}'"
                val seen = Rect()
                val shown = view.getGlobalVisibleRect(seen) && seen.width() == view.width && seen.height() == view.height
                val scrolls = inside(view, ScrollView::class.java) || inside(view, RecyclerView::class.java)
                when {
                    view.width == 0 || view.height == 0 -> faults += "$name is 0 px"
                    !shown && !scrolls -> faults += "$name is off the screen"
                    control && shown && generateSequence(tapped(root, seen.centerX(), seen.centerY())) { it.parent as? View }.none { it === view } ->
                        faults += "$name is covered"
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) check(view.getChildAt(i))
        }
        check(root)
    }

    /** Opens the screen that [intent] names, as Android would, and checks it. */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        check(activity)
        return activity
    }

    /** A tap at the middle of the view [id]; the screens it opens. */
    private fun touch(activity: Activity, id: Int): List<Intent> {
        val seen = Rect().also { activity.findViewById<View>(id).getGlobalVisibleRect(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, seen.exactCenterX(), seen.exactCenterY(), 0))
        return startedActivities(app, 30)
    }

    @Test
    fun fromTheStartEveryControlHasRoomAndTakesATouch() {
        val email = signInNewUser()
        FirebaseAuth.getInstance().signOut()
        val start = open(launchMain().single())
        open(touch(start, R.id.sign_up_button_mail).single())
        val login = open(touch(start, R.id.login_button).single())
        login.findViewById<TextView>(R.id.email_entry).text = email
        login.findViewById<TextView>(R.id.password_entry).text = "secret1"
        val tabs = open(touch(login, R.id.login_button).single())
        for (tab in listOf(R.id.tab_social_feed, R.id.tab_trends, R.id.tab_start_fragment, R.id.tab_calendar, R.id.tab_profile)) {
            touch(tabs, tab)
            check(tabs)
        }
        assertEquals("", faults.joinToString("\n"))
    }
}
