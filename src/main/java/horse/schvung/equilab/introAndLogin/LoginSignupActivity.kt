/*
 * Runs one screen that does either email login or email sign-up, chosen once in onCreate from an
 * intent extra, and also offers password reset and Facebook login. Each button handler checks the
 * form, logs analytics, shows a shared loading dialog and hands off to Firebase Auth, the Facebook
 * helper or a sign-up confirmation dialog; failures end in a toast or an alert. The loading dialog
 * is one lazily created Dialog reused across flows, so handlers dismiss it before showing it
 * again. onResume and onPause add and remove a layout listener that scrolls the form into view,
 * and set the shared ScreenVisibility flag.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import app.lannetro.CrashReporter as CrashLogger
import horse.schvung.equilab.R
import horse.schvung.equilab.databinding.ActivityLoginOrSignupBinding
import horse.schvung.equilab.login.CancelListener
import horse.schvung.equilab.introAndLogin.FacebookLoginHelper as FacebookLogin
import horse.schvung.equilab.login.HelpListener
import horse.schvung.equilab.login.OkListener
import horse.schvung.equilab.login.SignUpContinueListener
import app.auth.AuthError as ValidationError
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import state.ScreenVisibility

class LoginSignupActivity : AppCompatActivity() {
    /**
     * Null until the first showLoadingDialog call; after that the same instance is reused and only
     * shown or dismissed.
     */
    var loadingDialog : Dialog? = null
    lateinit var binding: ActivityLoginOrSignupBinding
    /**
     * Set once in onCreate and read by every handler to pick login or sign-up rules.
     */
    var isLoginMode = false
    val enteredEmails = ArrayList<String>()
    /**
     * Created with the activity so that onActivityResult and the Facebook login call share the
     * same manager.
     */
    val callbackManager = CallbackManager.Factory.create()
    /**
     * Holds the listener registered in onResume so onPause can remove exactly that one.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the Facebook callback manager, then shows the loading dialog
        // whatever the request or result code was.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        showLoadingDialog()
    }

    override fun onBackPressed() {
        // Reports a cancelled result explicitly before closing, unlike the back button in the
        // layout, which only finishes.
        setResult(RESULT_CANCELED, null)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginOrSignupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no extras, or with extras whose value is not 50102 (a missing key reads as 0), the
        // screen opens in sign-up mode.
        isLoginMode = if (intent.extras == null) false
        else intent.extras!!.getInt("LOGIN_OR_SIGNUP") == 50102

        AnalyticsEvent.loginOrSignupShown.log()

        // reset password
        binding.linkForgotPassword.setOnClickListener {
            AnalyticsEvent.forgotPasswordPressed.log()

            // Lowercased with the default locale, the same way the login button and
            // trackSignUpValidationError read this field.
            val email = binding.inputEmailLogin.text.toString().lowercase(Locale.getDefault())

            // Check if username is given
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // An empty or malformed email stops here with a dialog; the tracked validation
                // error tells the empty case apart from the malformed one.
                showAlertDialog(
                    getString(R.string.login_not_an_email_dialog_title),
                    getString(R.string.login_not_an_email_dialog_text)
                )
                if (email.isEmpty()) {
                    SegmentAnalyticsEvent.ForgotPasswordRequested
                        .trackEvent(mapOf("validation_error" to ValidationError.MISSING_EMAIL_ADDRESS.eventName))
                } else {
                    SegmentAnalyticsEvent.ForgotPasswordRequested
                        .trackEvent(mapOf("validation_error" to ValidationError.INVALID_EMAIL_ADDRESS.eventName))
                }
            } else {
                // Send reset mail
                dismissLoadingDialog()
                // Dismissing first means repeated taps leave only one loading dialog, since
                // showLoadingDialog reuses the same Dialog.
                showLoadingDialog()
                val auth = FirebaseAuth.getInstance()
                // The completion callback always dismisses the dialog, then handles one of three
                // outcomes: success, unknown user (matched by error code), or any other failure
                // shown as a connectivity toast.
                auth.sendPasswordResetEmail(email).addOnCompleteListener { task ->
                    dismissLoadingDialog()
                    if (task.isSuccessful) {
                        // i.e. if an email will be sent
                        showAlertDialog(
                            getString(R.string.login_reset_link),
                            getString(R.string.login_reset_link_dialog)
                        )
                        SegmentAnalyticsEvent.ForgotPasswordRequested.trackEvent()
                    } else if ((task.exception as? FirebaseAuthException)?.errorCode == "ERROR_USER_NOT_FOUND") {
                        showAlertDialog(
                            getString(R.string.login_no_user_with_email_dialog_title),
                            getString(R.string.login_no_user_with_email_dialog_text)
                        )
                        SegmentAnalyticsEvent.ForgotPasswordRequested
                            .trackEvent(
                                mapOf("validation_error" to ValidationError.USER_NOT_FOUND.eventName)
                            )
                    } else {
                        Toast.makeText(this, resources.getString(R.string.general_please_check_internet), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // login/SignUp button.
        // Here all the validation has to take place
        binding.loginSignupButton.setOnClickListener {
            val email = binding.inputEmailLogin.text.toString().lowercase(Locale.getDefault())
            val pw = binding.inputPassword.text.toString()
            val givenName = binding.inputLoginGivenName.text.toString()
            val surname = binding.inputSurname.text.toString()

            // email
            val emailNotString = binding.inputEmailLogin.text.toString().lowercase(Locale.getDefault())
            val isEmail = Patterns.EMAIL_ADDRESS.matcher(emailNotString).matches()

            // password
            val pwNotString = binding.inputPassword.text.toString()
            val isPwLongEnough = pwNotString.length >= 6

            // general validation
            val toastMsg: String? = when {
                emailNotString.isEmpty() || !isEmail -> {
                    getString(R.string.login_not_an_email_dialog_text)
                }
                isLoginMode && pwNotString.isEmpty() -> {
                    getString(R.string.login_to_short_password)
                }
                !isLoginMode && (pwNotString.isEmpty() || !isPwLongEnough) -> {
                    getString(R.string.login_to_short_password)
                }
                !isLoginMode && givenName.isEmpty() -> {
                    getString(R.string.login_required_field_not_filled_in)
                }
                !isLoginMode && surname.isEmpty() -> {
                    getString(R.string.login_required_field_not_filled_in)
                }
                !isLoginMode && givenName.length <= 1 -> {
                    getString(R.string.login_required_field_short, getString(R.string.edit_user_given_name))
                }
                !isLoginMode && surname.length <= 1 -> {
                    getString(R.string.login_required_field_short, getString(R.string.edit_user_surname))
                }
                else -> { null }
            }

            // show message if failed
            if (toastMsg != null) {
                Toast.makeText(applicationContext, toastMsg, Toast.LENGTH_LONG).show()

                // The tracked error is chosen separately from the toast. Example: sign-up with a
                // valid email and password "abc" shows the short-password toast and tracks
                // INVALID_PASSWORD, while an empty password falls through to MISSING_FIELDS. Login
                // mode tracks nothing here.
                if (!isLoginMode) {
                    if (!isEmail && emailNotString.isNotEmpty()) {
                        trackSignUpValidationError(ValidationError.INVALID_EMAIL_ADDRESS.eventName)
                    } else if (!isPwLongEnough && pwNotString.isNotEmpty()) {
                        trackSignUpValidationError(ValidationError.INVALID_PASSWORD.eventName)
                    } else {
                        trackSignUpValidationError(ValidationError.MISSING_FIELDS.eventName)
                    }
                }

                return@setOnClickListener
            }

            // Validation successful
            if (isLoginMode) {
                showLoadingDialog()
                AnalyticsEvent.loginPressed.log()
                SegmentAnalyticsEvent.LoginStarted.trackEvent(mapOf("method" to "Email"))
                // Runs on the main dispatcher so finish and the dialog and toast calls happen on
                // the UI thread; await suspends until Firebase completes the sign-in.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pw).await()
                        finish()
                    } catch (e: Exception) {
                        dismissLoadingDialog()
                        // Errors that are not FirebaseAuthException pass an empty code, which
                        // lands in the fallback branch of showAuthError.
                        showAuthError((e as? FirebaseAuthException)?.errorCode ?: "")
                    }
                }
            } else {
                AnalyticsEvent.signUpPressed.log()
                val name = binding.inputLoginGivenName.text.toString()
                val surName = binding.inputSurname.text.toString()

                if (!enteredEmails.contains(email)) {
                    enteredEmails.add(email)
                }

                // The dialog cannot be dismissed by back or outside touch, so the user must press
                // Continue, which hands the entered credentials and names to
                // SignUpContinueListener, or Cancel.
                val alertDialog = android.app.AlertDialog.Builder(this).apply {
                    setTitle(getString(R.string.login_confirm_email))
                        .setMessage(getString(R.string.login_confirm_email_description, email))
                        .setCancelable(false)
                        .setPositiveButton(
                            getString(R.string.general_continue),
                            SignUpContinueListener(
                                this@LoginSignupActivity,
                                email,
                                pw,
                                name,
                                surName
                            )
                        )
                        .setNegativeButton(
                            R.string.general_cancel,
                            CancelListener(this@LoginSignupActivity)
                        )
                }.create()

                alertDialog.show()
            }
        }

        binding.backButton.setOnClickListener {
            finish()
        }


        binding.loginWithFacebookButton.setOnClickListener {
            AnalyticsEvent.faceBookLoginPressed.log()
            SegmentAnalyticsEvent.LoginStarted.trackEvent(mapOf("method" to "Facebook"))

            dismissLoadingDialog()
            showLoadingDialog()

            // The callback gets null or a ValidationError; null closes the screen, and a non-null
            // value with ordinal 0 only dismisses the loading dialog.
            FacebookLogin().login(this, true, callbackManager) {
                dismissLoadingDialog()
                if (it == null) {
                    finish()
                } else if (it.ordinal != 0) {
                    // The email comes from whichever Firebase user is current at that moment and
                    // may be null.
                    SegmentAnalyticsEvent.LoginAttempted.trackEvent(
                        mapOf(
                            "email" to FirebaseAuth.getInstance().currentUser?.email,
                            "authentication_method" to "Facebook",
                            "validation_error" to it.eventName,
                        )
                    )
                    if (it == ValidationError.USER_DOES_NOT_EXISTS) {
                        showAlertDialog(
                            getString(R.string.login_account_not_found_title),
                            getString(R.string.login_account_not_found_message)
                        )
                    }
                }
            }
        }

        // Login mode never changes the Apple card, so it keeps the layout's visibility; sign-up
        // mode hides it along with the other login-only views.
        if (isLoginMode) {
            binding.toolNameText.text = resources.getString(R.string.login_login)
            binding.loginSignupButtonText.text = resources.getString(R.string.login_login)
            binding.linkForgotPassword.visibility = View.VISIBLE

            binding.inputLoginGivenName.visibility = View.GONE
            binding.inputSurname.visibility = View.GONE

            // Show forgot password link
            binding.linkForgotPassword.visibility = View.VISIBLE
            binding.orText.visibility = View.VISIBLE
            binding.loginWithFacebookCardView.visibility = View.VISIBLE
        } else {
            binding.toolNameText.text = resources.getString(R.string.login_sign_up)
            binding.loginSignupButtonText.text = resources.getString(R.string.login_create_account)

            binding.inputLoginGivenName.visibility = View.VISIBLE
            binding.inputSurname.visibility = View.VISIBLE

            // Hide login-only views
            binding.orText.visibility = View.GONE
            binding.loginWithAppleCardView.visibility = View.GONE
            binding.loginWithFacebookCardView.visibility = View.GONE
            binding.linkForgotPassword.visibility = View.GONE
            dismissLoadingDialog()
        }
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog is closed while its window still exists.
        dismissLoadingDialog()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Removing the listener here pairs with onResume, which registers a new one each time;
        // without this, listeners would pile up across pause and resume cycles.
        layoutListener?.let {
            binding.activityRootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        layoutListener = null

        ScreenVisibility.getInstance().setValue(false)
    }

    override fun onResume() {
        super.onResume()

        dismissLoadingDialog()

        val scrollViewListener =
            ViewTreeObserver.OnGlobalLayoutListener {
                val r = Rect()
                binding.activityRootView.getWindowVisibleDisplayFrame(r)
                // Root view height minus visible frame height. For example, a 2000 px root with a
                // 1200 px visible frame gives 800, which is above 100, so the form is scrolled to
                // the top of editTextPart; when the frame fills the root, the difference is near 0
                // and nothing scrolls.
                val heightDiff = binding.activityRootView.rootView.height - (r.bottom - r.top)
                if (heightDiff > 100) {
                    binding.scrollView.scrollTo(0, binding.editTextPart.top)
                }
            }
        binding.activityRootView.viewTreeObserver.addOnGlobalLayoutListener (scrollViewListener)
        layoutListener = scrollViewListener

        if (isLoginMode) SegmentAnalyticsScreen.Login.trackScreen()
        else SegmentAnalyticsScreen.EmailSignUp.trackScreen()

        ScreenVisibility.getInstance().setValue(true)
    }



    /**
     * Maps a Firebase Auth error code to a long toast. Both "already in use" codes share one
     * message, a different-credential account gets the wrong-password message, and any other code,
     * including an empty one, is reported as a non-fatal crash and shown as a connectivity toast.
     */
    fun showAuthError(errorCode: String) {
        when (errorCode) {
            "ERROR_USER_NOT_FOUND" -> Toast.makeText(
                this, this.resources
                    .getString(R.string.login_there_is_no_user_with_that_email), Toast.LENGTH_LONG
            ).show()

            "ERROR_WRONG_PASSWORD" -> Toast.makeText(
                this, this.resources
                    .getString(R.string.login_dialog_title_wrong_usernameorpassword), Toast.LENGTH_LONG
            ).show()

            "ERROR_EMAIL_ALREADY_IN_USE" -> Toast.makeText(
                this.applicationContext, this.resources
                    .getString(R.string.login_already_a_member_login), Toast.LENGTH_LONG
            ).show()

            "ERROR_CREDENTIAL_ALREADY_IN_USE" -> Toast.makeText(
                this.applicationContext, this.resources
                    .getString(R.string.login_already_a_member_login), Toast.LENGTH_LONG
            ).show()

            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> Toast.makeText(
                this, this.resources
                    .getString(R.string.login_dialog_title_wrong_usernameorpassword), Toast.LENGTH_LONG
            ).show()
            else -> {
                CrashLogger.recordNonFatal(Throwable("LoginSignupActivity: error on signup"), null)
                Toast.makeText(
                    this, this.resources
                        .getString(R.string.general_please_check_internet), Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showAlertDialog(dialogTitle: String, dialogText: String) {
        // Skipped while the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(dialogTitle)
                .setMessage(dialogText)
                .setPositiveButton(getString(R.string.general_ok), OkListener)
                .setNegativeButton(getString(R.string.general_help), HelpListener(this))
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    fun showLoadingDialog() {

        // The Dialog is created lazily once, but its content view is inflated again on every call.
        if (loadingDialog == null) loadingDialog = Dialog(this)
        // Neither back nor an outside touch can close it, so it stays up until
        // dismissLoadingDialog is called.
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.setCanceledOnTouchOutside(false)

        val view = layoutInflater.inflate(R.layout.dialog_loading_with_text, null)
        loadingDialog!!.setContentView(view)

        if (!isFinishing) {
            loadingDialog!!.show()
        }
    }

    /**
     * Does nothing when no dialog exists yet or it is not showing, so handlers can call it
     * unconditionally before showing it again.
     */
    fun dismissLoadingDialog() {

        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * Reads the name and email fields fresh from the form at call time and sends them with the
     * given error name as one sign-up submission event.
     */
    fun trackSignUpValidationError(validationError: String) {
        SegmentAnalyticsEvent.ManualSignUpSubmitted
            .trackEvent(
                mapOf(
                    "first_name" to binding.inputLoginGivenName.text.toString(),
                    "last_name" to binding.inputSurname.text.toString(),
                    "email" to binding.inputEmailLogin.text.toString().lowercase(Locale.getDefault()),
                    "validation_error" to validationError
                )
            )
    }

    companion object {
        const val NO_FLAG = 0
    }
}
