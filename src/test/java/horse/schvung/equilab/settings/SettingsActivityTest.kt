/*
 * Robolectric tests for SettingsActivity and the account screens it leads to: the hub's rows,
 * copying the user id, logging out with and without an unsynced training, changing the email,
 * editing the profile, deleting the account, linking a Facebook login, and the list of changed
 * fields reported for a profile edit. Each test that needs a user calls signIn, which creates a
 * new email account with a known password, so a dialog asking to reauthenticate can be answered
 * with that address and password. Rows are found by title text, dialogs through
 * ShadowDialog.getLatestDialog and started screens by popping the application's started-activity
 * queue, with the main looper idled after clicks that post work.
 */
package horse.schvung.equilab.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.geo.changedFields
import app.lannetro.CrashReporter
import app.lannetro.startedActivities
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import launcher.startProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Signs out, creates an account for the address (random unless a test passes its own to type
     * into a reauthentication dialog), caches UserData with fixed first and last names, and
     * returns the new uid.
     */
    private fun signIn(email: String = "rider-${UUID.randomUUID()}@example.com"): String {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user!!.uid
        DataCache.getInstance().saveUserData(UserData(id = uid, firstName = "Ann", lastName = "Rider"))
        return uid
    }

    /**
     * Finds the first direct child of the settings list whose title equals the string resource;
     * first throws if no row matches.
     */
    private fun row(activity: SettingsActivity, title: Int) = activity.binding.settingListLinear.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.settingsTitle)).text == app.getString(title) }
    }

    @Test fun theHubListsItsRowsCopiesTheIdAndLogsOutToTheStart() {
        val uid = signIn()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val titles = (0 until activity.binding.settingListLinear.childCount).map {
            activity.binding.settingListLinear.getChildAt(it).findViewById<TextView>(R.id.settingsTitle).text.toString()
        }
        // containsAll allows other rows and any order.
        assertTrue(titles.containsAll(listOf("Edit profile", "Copy user id", "Logout")))

        row(activity, R.string.settings_copy_user_id).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip's first item holds exactly the uid.
        assertEquals(uid, clip.getItemAt(0).text)
        assertEquals(app.getString(R.string.settings_copy_user_id_success_message, uid), ShadowToast.getTextOfLatestToast())

        row(activity, R.string.settings_logout).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The logout is recorded as a user_initiated_logout analytics event.
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.any { it.first == "user_initiated_logout" })
        // The start screen may be started only after more posted work, so the queue is polled up
        // to 100 times with a 50 ms sleep and idling between.
        var next = shadowOf(app).nextStartedActivity
        for (i in 0 until 100) {
            if (next != null) break
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); next = shadowOf(app).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test fun loggingOutWithAnUnsyncedTrainingAsksFirst() {
        signIn()
        val files = TrainingFilesManager(app)
        val trainingId = "unsynced-${UUID.randomUUID()}"
        // A steps file marked not synced is what makes the logout ask first.
        files.getFile(TrainingFileType.Steps, trainingId).writeText("0,0")
        files.markNotSynced(TrainingFileType.Steps, trainingId)
        try {
            val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            // Clicks logout and returns the dialog it shows.
            fun askToLogout() = row(activity, R.string.settings_logout).performClick().let { ShadowDialog.getLatestDialog() as AlertDialog }
            val ask = askToLogout()
            assertEquals(app.getString(R.string.settings_unsynced_trainings_message), ask.findViewById<TextView>(android.R.id.message)!!.text)
            // The negative button keeps the user signed in.
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(FirebaseAuth.getInstance().currentUser)

            askToLogout().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(FirebaseAuth.getInstance().currentUser)
            // single() fails unless MainActivity is the only activity started.
            assertEquals(MainActivity::class.java.name, startedActivities(app).single().component!!.className)
        } finally {
            // Deleted in finally so later tests meet no unsynced training.
            files.deleteTraining(TrainingFileType.Steps, trainingId)
        }
    }

    @Test fun theEmailChangesOnlyToAValidAddressAfterReauthentication() {
        val email = "old-${UUID.randomUUID()}@example.com"
        signIn(email)
        val activity = Robolectric.buildActivity(AccountsActivity::class.java).setup().get()
        // An address that fails the check shows a toast and goes no further.
        activity.binding.newEmailInput.setText("not-an-email")
        activity.binding.changeEmailButton.performClick()
        assertEquals(app.getString(R.string.login_not_an_email_dialog_text), ShadowToast.getTextOfLatestToast())

        val newEmail = "new-${UUID.randomUUID()}@example.com"
        activity.binding.newEmailInput.setText(newEmail)
        activity.binding.changeEmailButton.performClick()
        // A valid address opens a dialog asking for the current email and password before the
        // change.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_email)!!.setText(email)
        dialog.findViewById<EditText>(R.id.input_password)!!.setText("secret1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(newEmail, FirebaseAuth.getInstance().currentUser!!.email)
        // The screen shows the new address once the change goes through.
        assertEquals(newEmail, activity.binding.currentEmailText.text.toString())
    }

    @Test fun theProfileIsEditedAndTheAccountDeletedFromTheHub() {
        val email = "gone-${UUID.randomUUID()}@example.com"
        val uid = signIn(email)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        row(activity, R.string.general_edit_profile).performClick()
        val edit = Robolectric.buildActivity(EditUserActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Only the given name changes before saving.
        edit.findViewById<EditText>(R.id.usersettings_given_name).setText("Bea")
        edit.findViewById<android.view.View>(R.id.saveButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bea", UserData.documentRef(uid).get().result.get("firstName"))
        assertTrue(edit.isFinishing)

        // Here the password dialog's negative button leads on to a second dialog, and that
        // dialog's negative button deletes the account.
        row(activity, R.string.settings_delete_account).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.findViewById<EditText>(R.id.password_input)!!.setText("secret1")
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // A new dialog has replaced the password one.
        assertTrue(confirm !== ask)
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        // The old credentials no longer sign in.
        assertTrue(!FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** A saved profile edit is reported with the names of the fields that changed, the bio's among them. */
    @Test fun aProfileEditNamesItsChangedFields() {
        // Bio "Rides" and userSubmittedCity "Lund" against an empty UserData give the names "bio"
        // and "city", in that order, so the city field is reported as "city".
        assertEquals(listOf("bio", "city"), CrashReporter.changedFields(UserData(bio = "Rides", userSubmittedCity = "Lund"), UserData()))
    }

    @Test fun aFacebookAccountIsLinkedToAnEmailAccountAfterReauthentication() {
        startProviders(app)
        val email = "link-${UUID.randomUUID()}@example.com"
        signIn(email)
        val activity = Robolectric.buildActivity(AccountsActivity::class.java).setup().get()
        // At first only the email provider is marked as linked.
        assertEquals(View.VISIBLE, activity.binding.mailCheckmark.visibility)
        assertEquals(View.GONE, activity.binding.facebookCheckmark.visibility)

        // Linking asks for the email account's credentials first.
        activity.binding.facebookLink.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_email)!!.setText(email)
        dialog.findViewById<EditText>(R.id.input_password)!!.setText("secret1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var request: Intent? = null
        // Polls up to 100 times, idling and sleeping 10 ms, for the intent the Facebook login
        // sends through startActivityForResult.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            request = shadowOf(activity).nextStartedActivityForResult?.intent
            if (request != null) break
            Thread.sleep(10)
        }
        // Facebook's login activity answers with a token
        val sent = request!!.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        // A random token value for the app's Facebook id, granting the email permission.
        val token = AccessToken("fb-${UUID.randomUUID()}", FacebookSdk.getApplicationId(), "fb-user", listOf("email"), null, null, null, null, null, null)
        // Answers the login request as the Facebook login activity would, with RESULT_OK and the
        // token result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(sent, token)))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, activity.binding.facebookCheckmark.visibility)
        // Both providers are linked, password first.
        assertEquals(listOf("password", "facebook.com"), FirebaseAuth.getInstance().currentUser!!.providerData.map { it.providerId })
        // with only two providers, neither is offered for unlinking
        val shown = ShadowDialog.getLatestDialog()
        activity.binding.facebookLink.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() === shown)
    }
}
