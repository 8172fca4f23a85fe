/*
 * Robolectric tests that drive the login screens through real clicks on their views. openLogin
 * builds the start screen, clicks its login button and builds LoginActivity from the intent that
 * click started. logIn fills the e-mail and password fields and presses login. alertMessage waits
 * until an AlertDialog is showing and returns its message, which each test compares with a string
 * resource. ShadowDialog is reset before each step that expects a dialog, so the latest dialog is
 * the one that step caused.
 */
package horse.schvung.equilab.introAndLogin

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.lannetro.signInNewUser
import app.lannetro.startedActivities
import launcher.startProviders
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The message of the alert on screen once the app's work has settled. */
fun alertMessage(): String? {
    // Each round runs the posted main-thread work and then sleeps 10 ms so background callbacks
    // can post their results, which gives up after about one second of sleeping.
    repeat(100) {
        // Only a dialog that is still showing counts, so a dismissed earlier dialog is never read
        // as the answer.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.let { return it.findViewById<TextView>(android.R.id.message)!!.text.toString() }
        Thread.sleep(10)
    }
    // Null means no alert appeared within the hundred rounds, and a test expecting a message then
    // fails on the comparison.
    return null
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * JUnit creates a new instance for each test method, so startProviders runs once before every
     * test.
     */
    private val app = RuntimeEnvironment.getApplication().also { startProviders(it) }

    private fun openLogin(): LoginActivity {
        // Clearing the dialog record here means a dialog left over from an earlier test is never
        // taken for one from this login screen.
        ShadowDialog.reset()
        val start = Robolectric.buildActivity(LoginStartActivity::class.java).setup().get()
        start.findViewById<android.view.View>(R.id.login_button).performClick()
        // The intent is taken from what the start screen's click started, so LoginActivity
        // receives the same extras the real flow passes.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun LoginActivity.logIn(email: String, password: String) {
        findViewById<TextView>(R.id.email_entry).text = email
        findViewById<TextView>(R.id.password_entry).text = password
        findViewById<android.view.View>(R.id.login_button).performClick()
    }

    /** The start screen is built once its base is set up, so its button is the theme's material one. */
    @Test
    fun theStartScreenHasTheThemesWidgets() {
        val start = Robolectric.buildActivity(LoginStartActivity::class.java).setup().get()
        assertTrue(start.findViewById<android.view.View>(R.id.login_button) is MaterialButton)
    }

    @Test
    fun rightEmailAndPasswordLogInAndOpenTabs() {
        // The new user's address is kept so the test can log in with it, and the login with
        // "secret1" below expects that to be the account's password.
        val email = signInNewUser()
        // Signing out means the current user checked at the end can only come from the login
        // itself.
        FirebaseAuth.getInstance().signOut()
        openLogin().logIn(email, "secret1")
        val started = startedActivities(app)
        // Exactly one activity may start, and it must be the tab screen.
        assertEquals(listOf("horse.schvung.equilab.tabs.TabActivity"), started.map { it.component!!.className })
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun wrongPasswordUnknownEmailAndEmptyFieldGetTheCodesAnswer() {
        val email = signInNewUser()
        FirebaseAuth.getInstance().signOut()
        val login = openLogin()
        login.logIn(email, "wrong-password")
        assertEquals(login.getString(R.string.login_dialog_text_wrong_usernameorpassword), alertMessage())

        // Without this reset, alertMessage could return the wrong-password dialog from the step
        // above.
        ShadowDialog.reset()
        // nanoTime makes an address that no account has.
        login.logIn("nobody-${System.nanoTime()}@example.com", "secret1")
        assertEquals(login.getString(R.string.login_there_is_no_user_with_that_email), alertMessage())

        // an empty field sends nothing and shows nothing
        ShadowDialog.reset()
        login.logIn(email, "")
        // An empty password must neither show a dialog nor sign anyone in, which is why both
        // checks follow the click.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun forgotPasswordSendsTheResetOrSaysWhatIsWrong() {
        // This user stays signed in, and the reset link is asked for the address typed into the
        // field, not for the current user.
        val email = signInNewUser()
        val login = openLogin()
        val forgot = login.findViewById<android.view.View>(R.id.forgot_password)
        login.findViewById<TextView>(R.id.email_entry).text = email
        forgot.performClick()
        assertEquals(login.getString(R.string.login_reset_link_dialog), alertMessage())

        ShadowDialog.reset()
        login.findViewById<TextView>(R.id.email_entry).text = "nobody-${System.nanoTime()}@example.com"
        forgot.performClick()
        assertEquals(login.getString(R.string.login_no_user_with_email_dialog_text), alertMessage())

        ShadowDialog.reset()
        // A value with no e-mail form gets its own message, separate from the unknown-address case
        // above.
        login.findViewById<TextView>(R.id.email_entry).text = "not an email"
        forgot.performClick()
        assertEquals(login.getString(R.string.login_not_an_email_dialog_text), alertMessage())
    }
}
