/*
 * Tests Facebook sign-in on the login start and login screens without Facebook's own screens.
 * tapFacebook clicks the button and captures the intent the Facebook SDK starts for a result.
 * answer then feeds back a success, an error or a cancel through receiveResult, and the test
 * checks where the app went. A success for a user with a stored profile ends on the tabs, signed
 * in as that user. Cancel and error hide the loading dialog and leave no user signed in, and the
 * login screen rejects an unknown Facebook user with an account-not-found alert.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import app.lannetro.startedActivities
import launcher.startProviders
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    /**
     * startProviders runs when the field is set, before any activity is built.
     */
    private val app = RuntimeEnvironment.getApplication().also { startProviders(it) }

    /** Taps the screen's Facebook button; returns the SDK's request to its login activity. */
    private fun tapFacebook(activity: Activity, button: Int): Intent {
        // Clears earlier dialogs so dialog checks after this tap see only new ones.
        ShadowDialog.reset()
        activity.findViewById<android.view.View>(button).performClick()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Clearing the app's started list leaves startedActivities holding only what the login
            // outcome opens.
            shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(app).clearNextStartedActivities(); return it.intent }
            Thread.sleep(10)
        }
        throw AssertionError("the Facebook SDK's login was not started")
    }

    /** Facebook's answer, as its login activity returns it. */
    private fun answer(activity: Activity, request: Intent, result: ((LoginClient.Request) -> LoginClient.Result)?) {
        // The result is built for the exact request the SDK sent.
        val sent = request.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        val data = result?.let { Intent().putExtra("com.facebook.LoginFragment:Result", it(sent)) }
        // A null result stands for a cancel: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The token carries only the email permission; its value is what the Firebase credential is
     * made from.
     */
    private fun token(value: String) = AccessToken(value, FacebookSdk.getApplicationId(), "fb-$value", listOf("email"), null, null, null, null, null, null)

    @Test
    fun facebookUserWithProfileLogsInToTabs() {
        val auth = FirebaseAuth.getInstance()
        val tokenValue = "token-${System.nanoTime()}"
        // Signing in once with the same token value creates the user, so the later Facebook login
        // maps to this uid.
        val uid = auth.signInWithCredential(FacebookAuthProvider.getCredential(tokenValue)).result.user!!.uid
        // A profile with a first name, so the login finds an existing rider and goes to the tabs.
        UserData.documentRef(uid).set(UserData(uid).apply { firstName = "Fay" })
        // Signed out, so the login must sign the user in again.
        auth.signOut()

        val start = Robolectric.buildActivity(LoginStartActivity::class.java).setup().get()
        val request = tapFacebook(start, R.id.sign_up_button_facebook)
        assertEquals("com.facebook.FacebookActivity", request.component!!.className)
        answer(start, request) { LoginClient.Result.createTokenResult(it, token(tokenValue)) }

        assertEquals(listOf("horse.schvung.equilab.tabs.TabActivity"), startedActivities(app).map { it.component!!.className })
        assertEquals(uid, auth.currentUser!!.uid)
    }

    @Test
    fun cancelAndErrorLeaveTheButtonsUsable() {
        FirebaseAuth.getInstance().signOut()
        val start = Robolectric.buildActivity(LoginStartActivity::class.java).setup().get()
        answer(start, tapFacebook(start, R.id.sign_up_button_facebook), null)
        // After a cancel the loading dialog must be hidden so the buttons can be used again.
        assertFalse(start.loadingDialog!!.isShowing)

        answer(start, tapFacebook(start, R.id.sign_up_button_facebook)) { LoginClient.Result.createErrorResult(it, "Facebook said no", null) }
        assertEquals("Facebook said no", ShadowToast.getTextOfLatestToast())
        assertFalse(start.loadingDialog!!.isShowing)
        assertFalse(start.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun loginOnlyRejectsAFacebookUserWithoutProfile() {
        FirebaseAuth.getInstance().signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val request = tapFacebook(login, R.id.facebook_login_button)
        // A fresh token value has no Firebase user or profile behind it.
        answer(login, request) { LoginClient.Result.createTokenResult(it, token("unknown-${System.nanoTime()}")) }
        assertEquals(login.getString(R.string.login_account_not_found_message), alertMessage())
    }
}
