/*
 * Runs the email sign-up screen and offers Facebook login as an alternative. submitSignup
 * validates the form and opens a confirmation dialog; on continue, signInWithEmail creates a
 * Firebase Auth account, a UserData document is merged into Firestore, and StartupManager takes
 * over. The Facebook button hands off to FacebookLoginHelper, whose result arrives through
 * callbackManager in onActivityResult. One lazily created loading dialog is shared by every path,
 * and enteredEmails remembers each email the user confirmed so a changed address can be logged.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.auth.AuthError
import com.facebook.CallbackManager
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.SetOptions
import app.ui.binding.SignupBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import state.ScreenVisibility
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.simpleClassName
import app.lannetro.StartupManager

/**
 * Most failure paths dismiss the shared loading dialog and report an AuthError event name through
 * trackSignupFailure.
 */
class SignupActivity : AppCompatActivity() {

    private lateinit var binding: SignupBinding

    /**
     * Created once per activity so the callback that FacebookLoginHelper registers is the one that
     * later receives the forwarded activity results.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Stays null until showLoadingDialog first runs, then the same Dialog instance is reused for
     * every later show.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Holds distinct emails confirmed in this activity instance; two or more entries mean the user
     * went back and changed the address before the sign-up finished.
     */
    private val enteredEmails = mutableListOf<String>()

    /**
     * Maps a FirebaseAuthException error code to a dialog without a help button. Codes not listed,
     * including the "No internet" fallback from signInWithEmail, fall through to the toast.
     */
    private fun handleSignupErrorCode(errorCode: String) {
        when (errorCode) {
            "ERROR_USER_NOT_FOUND" -> {
                val message = getString(R.string.login_there_is_no_user_with_that_email)
                showDialog(null, message, false)
            }
            "ERROR_WRONG_PASSWORD", "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> {
                val title = getString(R.string.login_account_not_found_title)
                val message = getString(R.string.login_dialog_text_wrong_usernameorpassword)
                showDialog(title, message, false)
            }
            "ERROR_EMAIL_ALREADY_IN_USE", "ERROR_CREDENTIAL_ALREADY_IN_USE" -> {
                val title = getString(R.string.settings_change_email_error_email)
                val message = getString(R.string.login_email_already_in_use)
                showDialog(title, message, false)
            }
            else -> {
                // Reached for any unrecognised code, so it is recorded as a non-fatal error rather
                // than shown with a specific explanation.
                CrashReporter.recordNonFatal(Throwable("LoginSignupActivity: error on signup"))
                Toast.makeText(
                    this,
                    resources.getString(R.string.general_please_check_internet),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showConfirmEmailDialog(
        email: String,
        password: String,
        firstName: String,
        lastName: String
    ) {
        if (!enteredEmails.contains(email)) {
            enteredEmails.add(email)
        }

        // Not cancelable, so the user has to pick Continue or Cancel and each branch runs its own
        // analytics.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.login_confirm_email))
            .setMessage(getString(R.string.login_confirm_email_description, email))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.general_continue)) { dialog, _ ->
                dialog.cancel()

                // Shown before the coroutine starts. Failure branches dismiss it, while the
                // success branch leaves it up as the startup flow takes over.
                showLoadingDialog()
                // Runs on the main dispatcher because each step touches views or dialogs. The
                // waiting happens inside Firebase listeners, not on the thread.
                CoroutineScope(Dispatchers.Main).launch {
                    // True only when account creation succeeded. On failure, signInWithEmail has
                    // already dismissed the loader and shown the error.
                    val signInResult = signInWithEmail(email, password)
                    // Read after creation because a successful createUserWithEmailAndPassword
                    // leaves the new user signed in.
                    val user = AppUtils.getCurrentUserId()
                    if (signInResult && user != null) {
                        UserProfileChangeRequest.Builder().build()
                        FirebaseAnalytics.getInstance(this@SignupActivity).setUserId(user)
                        AnalyticsEvent.emailSignUp.log()
                        AnalyticsEvent.signUp.log()

                        // Names come from the values captured in submitSignup, not from the fields
                        // as they are now.
                        val userData = UserData(user)
                        userData.firstName = firstName
                        userData.lastName = lastName

                        // A single Timestamp is reused so the three acceptance and creation times
                        // are identical.
                        val now = Timestamp.now()
                        userData.acceptedTermsOfServiceAt = now
                        userData.acceptedPrivacyPolicyAt = now
                        userData.createdAt = now

                        // Bridges the Firestore Task into the coroutine by resuming with the
                        // task's success flag. The listener fires on success and on failure alike,
                        // so SignUpCompleted is tracked in both cases.
                        val result = suspendCoroutine<Boolean> { cont ->
                            UserData.documentRef(user).set(userData, SetOptions.merge())
                                .addOnCompleteListener { task ->
                                    SegmentAnalyticsEvent.SignUpCompleted.trackEvent(mapOf(
                                        "first_name" to userData.firstName,
                                        "last_name" to userData.lastName,
                                        "user_id" to userData.id,
                                        "email" to email,
                                        "method" to "Email"
                                    ))
                                    // A null validation error marks a submission that passed. The
                                    // event reads the current form fields through the binding.
                                    trackSignupFailure(null)
                                    cont.resume(task.isSuccessful)
                                }
                        }
                        // False here means the auth account was created but the profile document
                        // write did not complete successfully.
                        if (result) {
                            // More than one confirmed email means the address was edited during
                            // this sign-up attempt.
                            if (enteredEmails.size > 1) {
                                AnalyticsEvent.EditedEmailWhenSigningUp.log()
                            }

                            // RESULT_OK is set before StartupManager takes over, so an activity
                            // that started this one for a result sees the sign-up as successful.
                            setResult(Activity.RESULT_OK)
                            CrashReporter.log("LoginSignupActivity: Login is successful")
                            StartupManager(this@SignupActivity).startStartupFlow(true)
                        } else {
                            dismissLoadingDialog()
                            CrashReporter.recordNonFatal(Throwable("Login Failed as user could not be loaded"))
                            Toast.makeText(applicationContext, "Something happened.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The auth failure was already reported inside signInWithEmail, so only
                        // the loader is cleared here.
                        dismissLoadingDialog()
                    }
                }
            }
            .setNegativeButton(R.string.general_cancel) { dialog, _ ->
                dialog.cancel()
                // Cancelling counts as a failed submission with the CANCELLED reason. The dismiss
                // call does nothing if no loader is showing.
                trackSignupFailure(AuthError.CANCELLED.eventName)
                dismissLoadingDialog()
            }
            .create()
            .show()
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so any path can call it
     * without checks.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    /**
     * Reads the form through the binding at call time, so it reports what the fields hold now. The
     * email is lowercased to match submitSignup.
     */
    private fun trackSignupFailure(validationError: String?) {
        SegmentAnalyticsEvent.ManualSignUpSubmitted.trackEvent(mapOf(
            "first_name" to binding.firstName.text.toString(),
            "last_name" to binding.lastName.text.toString(),
            "email" to binding.email.text.toString().lowercase(),
            "validation_error" to validationError
        ))
    }

    private fun submitSignup() {
        // The email is lowercased here, so the account and profile use the lowercase form.
        // validateInputs re-reads the fields on its own.
        val email = binding.email.text.toString().lowercase()
        val password = binding.password.text.toString()
        if (!validateInputs()) {
            return
        } else {
            AnalyticsEvent.signUpPressed.log()
            val firstName = binding.firstName.text.toString()
            val lastName = binding.lastName.text.toString()
            // The values are passed by value, so edits made while the confirm dialog is open do
            // not change this attempt.
            showConfirmEmailDialog(email, password, firstName, lastName)
        }
    }

    private fun showDialog(title: String?, message: String, allowHelp: Boolean = true) {
        // The check skips the dialog once the activity is finishing or destroyed, because showing
        // one there fails to attach a window.
        if (!isFinishing && !isDestroyed) {
            val textBuilder = androidx.appcompat.app.AlertDialog.Builder(this).apply {
                title?.let {
                    this.setTitle(it)
                }
                this.setMessage(message)
                this.setPositiveButton(getString(R.string.general_ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                // Only the Facebook account-not-found path uses the default and gets the Help
                // button. Every call from the sign-up flow passes false.
                if (allowHelp) {
                    this.setNegativeButton(getString(R.string.general_help)) { dialog, _ ->
                        val contactIntent = Intent(Intent.ACTION_VIEW)
                        contactIntent.data = Uri.parse("https://support.app.example/support/home")
                        startActivity(contactIntent)
                        dialog.dismiss()
                    }
                }
            }
            var dialog = textBuilder.create()
            dialog.show()
        }
    }

    private fun setupTermsText() {
        // The two labels are inserted as format arguments, and the spans below find them again by
        // searching the formatted text.
        val textString = getString(
            R.string.login_terms_privacy_text,
            "Terms & Conditions", "Privacy Policy"
        )

        val termsClickableText = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://app.example/termsandconditions")
                startActivity(browserIntent)
            }
        }

        val privacyClickableText = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://app.example/privacypolicy")
                startActivity(browserIntent)
            }
        }

        val termsString = "Terms & Conditions"
        val privacyString = "Privacy Policy"
        val termsStart = textString.indexOf(termsString, ignoreCase = true)
        val termsEnd = termsStart + termsString.length

        val privacyStart = textString.indexOf(privacyString, ignoreCase = true)
        val privacyEnd = privacyStart + privacyString.length

        val termsAndPrivacyText = SpannableString(textString)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the clickable range.
        termsAndPrivacyText.setSpan(termsClickableText, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        termsAndPrivacyText.setSpan(privacyClickableText, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.termsText.setText(termsAndPrivacyText, TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod, the TextView never delivers taps to the ClickableSpans.
        binding.termsText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showLoadingDialog() {
        // The dialog is created once and reused, but its content view is re-inflated on every
        // call.
        loadingDialog = loadingDialog ?: Dialog(this)
        loadingDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            val inflater = this@SignupActivity.layoutInflater.inflate(R.layout.dialog_loading_with_text, null)
            setContentView(inflater)
            // The isFinishing check skips showing a window for an activity that is on its way out.
            if (!isFinishing) {
                show()
            }
        }
    }

    /**
     * Creates a new Firebase Auth account and resumes with true or false. The error UI and
     * analytics for a failure are handled here, before it resumes.
     */
    private suspend fun signInWithEmail(email: String, password: String): Boolean {
        return suspendCoroutine { cont ->
            FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        cont.resume(true)
                    } else {
                        dismissLoadingDialog()
                        CrashReporter.log("Create user with email and password failed")
                        CrashReporter.log("Exception ${task.exception!!.message}")

                        // This is not a Firebase error code, so a non-FirebaseAuthException
                        // failure lands in the else branch of handleSignupErrorCode.
                        var exceptionString = "No internet"
                        (task.exception as? FirebaseAuthException)?.let {
                            exceptionString = it.errorCode
                        }
                        // The code mapping and the cause check below each act on the same failure,
                        // so one failure can produce a dialog and a toast.
                        handleSignupErrorCode(exceptionString)

                        simpleClassName()

                        // Rethrowing the cause lets the catch clauses dispatch on its type. A user
                        // collision gets the email-in-use dialog, and any other cause gets the
                        // connectivity toast. Nothing runs when the exception has no cause.
                        task.exception?.cause?.let {
                            try {
                                throw it
                            } catch (e: FirebaseAuthUserCollisionException) {
                                val title = getString(R.string.settings_change_email_error_email)
                                val message = getString(R.string.login_email_already_in_use)
                                showDialog(title, message, false)
                                trackSignupFailure(AuthError.EMAIL_ALREADY_IN_USE.eventName)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this,
                                    resources.getString(R.string.general_please_check_internet),
                                    Toast.LENGTH_LONG
                                ).show()
                                trackSignupFailure(AuthError.NETWORK_ERROR.eventName)
                            }
                        }
                        // Resumes only after all error UI has been queued, and each completion
                        // callback resumes exactly once.
                        cont.resume(false)
                    }
                }
        }
    }

    // Validate that inputs are correct before contacting firebase
    private fun validateInputs(): Boolean {
        // All fields are read fresh from the binding. The email is lowercased before pattern
        // matching, the same way submitSignup treats it.
        val email = binding.email.text.toString().lowercase()
        val password = binding.password.text.toString()
        val passwordRepeat = binding.passwordRepeat.text.toString()
        val firstName = binding.firstName.text.toString()
        val lastName = binding.lastName.text.toString()
        val isEmailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        // Six characters is the minimum, so "abc12" (length 5) fails and "abc123" passes.
        val isPasswordSufficientLength = password.length >= 6

        var dialogMessage: String? = null
        var dialogTitle: String? = null

        // The first matching branch wins, in this order: email, password, empty names, short
        // names, then password mismatch. For example, a valid email, the password "abc123" and
        // first name "A" reach the short-name branch.
        when {
            (email.isEmpty() || !isEmailValid) -> {
                dialogTitle = getString(R.string.login_invalid_email)
                dialogMessage = getString(R.string.login_invalid_email_try_another)
            }
            (password.isEmpty() || !isPasswordSufficientLength) -> {
                dialogTitle = getString(R.string.login_select_new_password)
                dialogMessage = getString(R.string.login_password_too_short)
            }
            firstName.isEmpty() || lastName.isEmpty() -> {
                dialogTitle = getString(R.string.general_missing_info)
                dialogMessage = getString(R.string.login_complete_all_fields)
            }
            // A single character counts as too short. When both names are short, the first name is
            // the one reported.
            firstName.length <= 1 || lastName.length <= 1 -> {
                dialogTitle = getString(R.string.general_oops)
                val resId = if (firstName.length <= 1) {
                    R.string.edit_user_given_name
                } else {
                    R.string.edit_user_surname
                }
                val parameter = getString(resId)
                dialogMessage = getString(R.string.login_required_field_short, parameter)
            }
            // The mismatch is checked only after every other rule passes. Its dialog has no title,
            // because showDialog allows a null title.
            password != passwordRepeat -> {
                dialogMessage = getString(R.string.login_password_mismatch)
            }
        }

        if (dialogMessage != null) {
            // There was an error, show dialog
            showDialog(dialogTitle, dialogMessage, false)

            // Track it in analytics
            if (!isEmailValid && email.isNotEmpty()) {
                // The analytics reason is chosen separately from the dialog. With an empty email
                // and the password "abc", the dialog names the email, but INVALID_PASSWORD is
                // tracked because the empty email skips the first test.
                trackSignupFailure(AuthError.INVALID_EMAIL_ADDRESS.eventName)
            } else if (!isPasswordSufficientLength && password.isNotEmpty()) {
                trackSignupFailure(AuthError.INVALID_PASSWORD.eventName)
            } else {
                // Empty fields, short names and a password mismatch are all reported as
                // MISSING_FIELDS.
                trackSignupFailure(AuthError.MISSING_FIELDS.eventName)
            }

            return false
        } else {
            return true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding is what lets the Facebook SDK complete the login started through
        // callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        showLoadingDialog()
    }

    /**
     * The binding must be assigned before any click handler can run, because every form read and
     * trackSignupFailure depend on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SignupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.navigationIcon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_arrow_back_black_24dp
        )
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        binding.signUpButton.setOnClickListener {
            submitSignup()
        }

        // Login success finishes the screen, and a cancel is silent. Every other error dismisses
        // the loader and tracks LoginAttempted with the error's event name.
        binding.signUpFacebook.setOnClickListener {
            AnalyticsEvent.faceBookLoginPressed.log()

            SegmentAnalyticsEvent.LoginStarted.trackEvent(mapOf("method" to "Facebook"))

            showLoadingDialog()
            val helper = FacebookLoginHelper()
            helper.login(this, true, callbackManager) { error ->
                if (error == null) {
                    finish()
                } else if (error != AuthError.CANCELLED) {
                    dismissLoadingDialog()

                    // The current user may be null here, in which case the event carries a null
                    // email.
                    val email = FirebaseAuth.getInstance().currentUser?.email
                    SegmentAnalyticsEvent.LoginAttempted.trackEvent(mapOf(
                        "email" to email,
                        "authentication_method" to "Facebook",
                        "validation_error" to error.eventName
                    ))

                    // Only this error gets a dialog, and it keeps the default Help button.
                    if (error == AuthError.USER_DOES_NOT_EXISTS) {
                        val title = getString(R.string.login_account_not_found_title)
                        val message = getString(R.string.login_account_not_found_message)
                        showDialog(title, message)
                    }
                }
            }
        }

        setupTermsText()
    }

    override fun onDestroy() {
        // The loader is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        dismissLoadingDialog()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // ScreenVisibility is false when paused and true when resumed, so it is true only while this
        // screen is in the foreground.
        ScreenVisibility.getInstance().setValue(false)
    }

    override fun onResume() {
        super.onResume()
        // A loader left showing, for example from a Facebook attempt, is cleared whenever the
        // screen comes back to the foreground.
        dismissLoadingDialog()
        SegmentAnalyticsScreen.EmailSignUp.trackScreen()
        ScreenVisibility.getInstance().setValue(true)
    }
}
