/*
 * Tests for the e-mail sign-up form, opened from the start screen's mail button. submit resets the
 * dialog record, fills the five fields with valid defaults and presses sign up, so each test
 * changes only the field it is about. confirmEmail presses the positive button of the latest alert
 * dialog, the confirmation step that must come before the account is created. The tests then check
 * the Firebase user, the Firestore profile and the activities started, or the alert message each
 * bad input gets.
 */
package horse.schvung.equilab.introAndLogin

import android.app.AlertDialog
import android.widget.TextView
import app.lannetro.signInNewUser
import app.lannetro.startedActivities
import launcher.startProviders
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {
    private val app = RuntimeEnvironment.getApplication().also { startProviders(it) }

    private fun openSignup(): SignupActivity {
        ShadowDialog.reset()
        val start = Robolectric.buildActivity(LoginStartActivity::class.java).setup().get()
        start.findViewById<android.view.View>(R.id.sign_up_button_mail).performClick()
        return Robolectric.buildActivity(SignupActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * All defaults make a valid entry, and repeat defaults to password, so a mismatch occurs only
     * when a test passes a different repeat.
     */
    private fun SignupActivity.submit(email: String, password: String = "secret1", repeat: String = password, first: String = "Ann", last: String = "Rider") {
        // Resetting inside submit lets the cases in one loop each read their own dialog.
        ShadowDialog.reset()
        findViewById<TextView>(R.id.email_input).text = email
        findViewById<TextView>(R.id.password_input).text = password
        findViewById<TextView>(R.id.password_input_repeat).text = repeat
        findViewById<TextView>(R.id.first_name_input).text = first
        findViewById<TextView>(R.id.last_name_input).text = last
        findViewById<android.view.View>(R.id.sign_up_button).performClick()
    }

    /**
     * The latest dialog must be an android.app.AlertDialog, because the cast throws otherwise.
     */
    private fun confirmEmail() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun validFieldsCreateTheAccountAndProfileThenOnboarding() {
        FirebaseAuth.getInstance().signOut()
        // A nanoTime-based address is unused, so creating the account cannot collide with an
        // existing one.
        val email = "new-${System.nanoTime()}@example.com"
        openSignup().submit(email)
        confirmEmail()
        val started = startedActivities(app)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
        // The profile document stored under the new uid must hold the first name typed into the
        // form.
        assertEquals("Ann", UserData.documentRef(uid).get().result.getString("firstName"))
        // The first started activity is the tab screen, asked to show onboarding, and the second
        // is the intro.
        assertEquals("TabActivity", started[0].component!!.shortClassName.substringAfterLast('.'))
        assertTrue(started[0].getBooleanExtra("withOnBoarding", false))
        assertEquals("SimpleIntroActivity", started[1].component!!.shortClassName.substringAfterLast('.'))
    }

    @Test
    fun eachInvalidFieldGetsItsDialog() {
        val signup = openSignup()
        // Each pair holds the expected message and the submit that should cause it, and one field
        // is changed per case: "12345" has five characters and is rejected as too short, while the
        // default "secret1" with seven passes.
        val cases = listOf(
            R.string.login_invalid_email_try_another to { signup.submit("not-an-email") },
            R.string.login_password_too_short to { signup.submit("a@example.com", "12345") },
            R.string.login_complete_all_fields to { signup.submit("a@example.com", first = "") },
            R.string.login_password_mismatch to { signup.submit("a@example.com", repeat = "secret2") },
        )
        for ((message, submit) in cases) {
            submit()
            assertEquals(signup.getString(message), alertMessage())
        }
        // A one-letter first name is not empty but gets the short-field message, formatted with
        // the given-name label.
        assertEquals(signup.getString(R.string.login_required_field_short, signup.getString(R.string.edit_user_given_name)),
            signup.run { submit("a@example.com", first = "A"); alertMessage() })
    }

    @Test
    fun emailInUseGetsItsMessage() {
        // An existing account's address passes the form checks and the confirmation, and only then
        // gets the in-use message.
        val email = signInNewUser()
        FirebaseAuth.getInstance().signOut()
        val signup = openSignup()
        signup.submit(email)
        confirmEmail()
        assertEquals(signup.getString(R.string.login_email_already_in_use), alertMessage())
    }
}
