/*
 * Drives the sign-in screen: email and password sign-in and password reset through FirebaseAuth,
 * plus Facebook login handed to a helper. An email sign-in runs as a coroutine on the main thread.
 * It suspends first on signInWithEmailAndPassword and then on fetchUserDataById, and each of these
 * wraps a Firebase task listener in suspendCoroutine. If the sign-in works but no user data is
 * found, it writes a user document holding only the id before starting the startup flow. Every
 * flow shares the one loadingDialog field: showLoadingDialog creates it once and reuses it, and
 * failure paths, onResume and onDestroy dismiss it. Facebook results come in through
 * onActivityResult, which passes them to callbackManager, and FacebookLoginHandler reacts to the
 * AuthError it receives.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.SetOptions
import databinding.ActivityLoginBinding
import app.auth.AuthError
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import state.ScreenVisibility
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.StartupManager

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so setEmailField or any listener that runs before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityLoginBinding
    /**
     * Stays null until the first showLoadingDialog call, and that one instance is reused
     * afterwards; dismissLoadingDialog accepts null.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Created once for each activity instance, handed to the Facebook login helper, and given
     * every activity result in onActivityResult.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    fun setEmailField(email: String) {
        binding.emailEntry.setText(email)
    }

    companion object {
        /**
         * The extra key must match the one read in onCreate. CLEAR_TOP is set only when an email
         * is given, so createIntent(ctx, null) returns a plain intent with neither an extra nor
         * flags.
         */
        fun createIntent(context: Context, prefilledEmail: String?): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            if (prefilledEmail != null) {
                intent.putExtra("prefilled_email", prefilledEmail)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return intent
        }
    }

    /**
     * Every result is passed to callbackManager, and the loading dialog is then shown whatever the
     * request or result code; later dismissLoadingDialog calls hide it again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        showLoadingDialog()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AnalyticsEvent.loginOrSignupShown.log()

        // The toolbar arrow finishes the activity instead of navigating up through a parent.
        binding.toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        binding.forgotPassword.setOnClickListener {
            AnalyticsEvent.forgotPasswordPressed.log()
            val email = binding.emailEntry.text.toString().lowercase(Locale.ROOT)

            // An empty or malformed address takes the else branch, which shows one alert but tells
            // the two cases apart for analytics.
            if ((email.isNotEmpty()) && (Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                // Resets the shared dialog before showing it for this request.
                dismissLoadingDialog()
                showLoadingDialog()
                val auth = FirebaseAuth.getInstance()
                // The completion listener runs on both success and failure. Only
                // ERROR_USER_NOT_FOUND gets its own message; any other failure, including one that
                // is not a FirebaseAuthException, shows the connection toast.
                auth.sendPasswordResetEmail(email).addOnCompleteListener {
                    dismissLoadingDialog()
                    if (it.isSuccessful) {
                        showAlert(
                            getString(R.string.login_reset_link),
                            getString(R.string.login_reset_link_dialog)
                        )
                        SegmentAnalyticsEvent.ForgotPasswordRequested.trackEvent()
                    } else if ((it.exception as? FirebaseAuthException)?.errorCode == "ERROR_USER_NOT_FOUND") {
                        showAlert(
                            getString(R.string.login_no_user_with_email_dialog_title),
                            getString(R.string.login_no_user_with_email_dialog_text),
                        )

                        SegmentAnalyticsEvent.ForgotPasswordRequested.trackEvent(
                            mapOf(
                                "validation_error" to AuthError.USER_NOT_FOUND.eventName
                            )
                        )
                    } else {
                        Toast.makeText(
                            this@LoginActivity,
                            resources.getString(R.string.general_please_check_internet),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                showAlert(
                    getString(R.string.login_not_an_email_dialog_title),
                    getString(R.string.login_not_an_email_dialog_text)
                )

                // Empty input is tracked as MISSING_EMAIL_ADDRESS, and anything else that failed
                // the pattern as INVALID_EMAIL_ADDRESS.
                if (email.isEmpty()) {
                    SegmentAnalyticsEvent.ForgotPasswordRequested.trackEvent(
                        mapOf(
                            "validation_error" to AuthError.MISSING_EMAIL_ADDRESS.eventName
                        )
                    )
                } else {
                    SegmentAnalyticsEvent.ForgotPasswordRequested.trackEvent(
                        mapOf(
                            "validation_error" to AuthError.INVALID_EMAIL_ADDRESS.eventName
                        )
                    )
                }
            }
        }

        binding.loginButton.setOnClickListener {
            loginWithEmail()
        }

        binding.facebookLoginButton.setOnClickListener {
            AnalyticsEvent.faceBookLoginPressed.log()
            SegmentAnalyticsEvent.LoginStarted.trackEvent(mapOf("method" to "Facebook"))
            // The dialog is shown before the helper starts. FacebookLoginHandler dismisses it on
            // errors, but leaves it alone on success or cancellation.
            showLoadingDialog()
            val facebookLoginHelper = FacebookLoginHelper()
            facebookLoginHelper.login(this, true, callbackManager, FacebookLoginHandler(this))
        }

        // A missing extra leaves the email field as the layout defines it.
        val prefilledEmail: String? = intent.getStringExtra("prefilled_email")
        if (prefilledEmail != null) {
            setEmailField(prefilledEmail)
        }
    }

    /**
     * Hides any loading dialog still showing. It also marks the screen visible, which onPause
     * undoes.
     */
    override fun onResume() {
        super.onResume()
        dismissLoadingDialog()
        SegmentAnalyticsScreen.Login.trackScreen()
        ScreenVisibility.getInstance().setValue(true)
    }

    /**
     * The elvis creates the Dialog only on the first call, but the content view is inflated again
     * on every call. show is skipped while the activity is finishing.
     */
    private fun showLoadingDialog() {
        loadingDialog = loadingDialog ?: Dialog(this)
        loadingDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setContentView(this@LoginActivity.layoutInflater.inflate(R.layout.dialog_loading_with_text, null))
            if (!isFinishing) {
                show()
            }
        }
    }

    /**
     * If either field is empty, nothing happens: no message and no analytics.
     */
    private fun loginWithEmail() {
        val email = binding.emailEntry.text.toString().lowercase(Locale.ROOT)
        val password = binding.passwordEntry.text.toString()

        if ((email.isNotEmpty()) && (password.isNotEmpty())) {
            showLoadingDialog()
            AnalyticsEvent.loginPressed.log()
            SegmentAnalyticsEvent.LoginStarted.trackEvent(mapOf("method" to "Email"))
            // A new scope is made on each press and the activity does not cancel it.
            // Dispatchers.Main keeps the UI calls after each suspension on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                val wasSuccess = signInWithEmailAndPassword(email, password)
                // The id is read only after sign-in. If wasSuccess is true but the id is null, the
                // else branch runs and reports MISSING_USER_ID.
                val currentUserId = AppUtils.getCurrentUserId()
                if (wasSuccess && currentUserId != null) {
                    val userData = fetchUserDataById(currentUserId)

                    // userData is null when the fetch fails or the document does not exist, and
                    // its id can be null when the stored document has no id field; each of these
                    // takes the repair path below.
                    if (userData?.id != null) {
                        AnalyticsEvent.emailLogin.log()
                        // The result is set before the startup flow begins, so a caller that
                        // started this activity for a result sees RESULT_OK.
                        setResult(Activity.RESULT_OK)
                        StartupManager(this@LoginActivity).startStartupFlow(false)
                    } else {
                        CrashReporter.recordNonFatal(Throwable("User logs in with no userdata $currentUserId"))

                        // No user data yet: store a document holding only the id
                        val userRef = UserData.documentRef(currentUserId!!)
                        // SetOptions.merge writes only the id field, so any fields already stored
                        // in the document are kept.
                        userRef.set(
                            mapOf("id" to currentUserId),
                            SetOptions.merge()

                        )
                            .addOnSuccessListener {
                                CrashReporter.log("User logs in with no userdata")
                                // The startup flow begins only after this write succeeds. On
                                // failure the loading dialog is dismissed and the failure is
                                // reported.
                                StartupManager(this@LoginActivity).startStartupFlow(false)
                            }
                            .addOnFailureListener {
                                dismissLoadingDialog()
                                SegmentAnalyticsEvent.LoginAttempted.trackEvent(
                                    mapOf(
                                        "email" to email,
                                        "authentication_method" to "Email",
                                        "validation_error" to AuthError.MISSING_USER_DATA.eventName
                                    )
                                )

                                CrashReporter.recordNonFatal(Throwable("User tried to fix issue on login but failed"))
                            }
                    }

                } else {
                    // Reached when sign-in failed or no user id was available. Any sign-in
                    // failure, whatever its error code, is tracked as INVALID_CREDENTIALS, and a
                    // successful sign-in with a null id as MISSING_USER_ID.
                    dismissLoadingDialog()
                    SegmentAnalyticsEvent.LoginAttempted.trackEvent(
                        mapOf(
                            "email" to email,
                            "authentication_method" to "Email",
                            "validation_error" to if (wasSuccess) AuthError.MISSING_USER_ID.eventName else AuthError.INVALID_CREDENTIALS.eventName
                        )
                    )
                }
            }
        }
    }

    /**
     * Turns the Firestore get into a suspending call that resumes exactly once, from whichever
     * listener fires. A failed read is recorded and returned as null, so the caller treats it the
     * same as a missing document.
     */
    private suspend fun fetchUserDataById(userId: String): UserData? = suspendCoroutine { cont ->
        UserData.documentRef(userId).get()
            .addOnSuccessListener {
                val userData = it.toObject(UserData::class.java)
                cont.resume(userData)
            }
            .addOnFailureListener {
                CrashReporter.recordNonFatal(Throwable("Could not get user data", it))
                cont.resume(null)
            }
    }

    /**
     * Dismisses only a dialog that is showing and keeps the instance for the next
     * showLoadingDialog call.
     */
    private fun dismissLoadingDialog() {
        if ((loadingDialog != null) && (loadingDialog?.isShowing == true)) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * On failure it dismisses the dialog and shows the user the right alert itself, so the caller
     * only needs the Boolean. On success it tracks LoginCompleted before resuming with true.
     */
    private suspend fun signInWithEmailAndPassword(
        email: String,
        password: String
    ): Boolean = suspendCoroutine { cont ->
        val auth = FirebaseAuth.getInstance()
        // The listener is not bound to the activity, so it still runs if the activity stops
        // while the request is in flight.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                dismissLoadingDialog()
                CrashReporter.log("Create user with email and password failed")
                CrashReporter.log("Exception " + task.exception!!.message)
                // errorCode is the string that FirebaseAuth reports. The fallback "No internet"
                // matches none of the cases below, so it lands in the else branch and shows the
                // connection toast.
                val errorType = if (task.exception is FirebaseAuthException) {
                    (task.exception as FirebaseAuthException).errorCode
                } else {
                    // Failures without a FirebaseAuthException are treated as connection problems.
                    "No internet"
                }

                // Both in-use codes share one title and message, and so do the wrong-password and
                // different-credential codes. Every alert here passes false, which hides the help
                // button.
                when (errorType) {
                    "ERROR_EMAIL_ALREADY_IN_USE" -> {
                        showAlert(
                            getString(R.string.settings_change_email_error_email),
                            getString(R.string.login_email_already_in_use),
                            false
                        )
                    }
                    "ERROR_CREDENTIAL_ALREADY_IN_USE" -> {
                        showAlert(
                            getString(R.string.settings_change_email_error_email),
                            getString(R.string.login_email_already_in_use),
                            false
                        )
                    }
                    "ERROR_WRONG_PASSWORD" -> {
                        showAlert(
                            getString(R.string.login_account_not_found_title),
                            getString(R.string.login_dialog_text_wrong_usernameorpassword),
                            false
                        )
                    }
                    "ERROR_USER_NOT_FOUND" -> {
                        showAlert(
                            null,
                            getString(R.string.login_there_is_no_user_with_that_email),
                            false
                        )
                    }
                    "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> {
                        showAlert(
                            getString(R.string.login_account_not_found_title),
                            getString(R.string.login_dialog_text_wrong_usernameorpassword),
                            false
                        )
                    }

                    else -> {
                        CrashReporter.recordNonFatal(Throwable("LoginSignupActivity: error on signup"))
                        Toast.makeText(
                            this,
                            resources.getString(R.string.general_please_check_internet),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // Resumes only after the alert or toast is shown, so the caller's else branch runs
                // after the message is already on screen.
                cont.resume(false)
            } else {
                SegmentAnalyticsEvent.LoginCompleted.trackEvent(
                    mapOf(
                        "email" to email,
                        "method" to "Email"
                    )
                )
                cont.resume(true)
            }
        }
    }

    /**
     * Used as the callback for the Facebook helper. It keeps a strong reference to the activity so
     * it can finish it or show alerts.
     */
    private class FacebookLoginHandler(
        private val activity: LoginActivity
    ) : (AuthError?) -> Unit {

        override fun invoke(typeError: AuthError?) = handleFacebookResult(typeError)

        private fun handleFacebookResult(typeError: AuthError?) {
            // A null error means success, so the activity finishes. CANCELLED returns without
            // touching the loading dialog.
            when {
                typeError == null -> activity.finish()
                typeError == AuthError.CANCELLED -> return
                else -> {
                    activity.dismissLoadingDialog()
                    // currentUser can be null here, so the tracked email may be null.
                    val auth = FirebaseAuth.getInstance()
                    val firebaseUser = auth.currentUser
                    SegmentAnalyticsEvent.LoginAttempted.trackEvent(
                        mapOf(
                            "email" to firebaseUser?.email,
                            "authentication_method" to "Facebook",
                            "validation_error" to typeError.eventName
                        )
                    )
                    // Only USER_DOES_NOT_EXISTS shows an alert; every other error is only tracked.
                    when (typeError) {
                        AuthError.USER_DOES_NOT_EXISTS -> activity.showAlert(
                            activity.getString(R.string.login_account_not_found_title),
                            activity.getString(R.string.login_account_not_found_message)
                        )
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so the shared visibility flag is true only while this screen is in
        // the foreground.
        ScreenVisibility.getInstance().setValue(false)
    }

    /**
     * Called from asynchronous Firebase callbacks, so it shows nothing once the activity is
     * finishing or destroyed. A null title leaves the dialog untitled. The help button appears by
     * default, which the reset flow relies on.
     */
    fun showAlert(title: String?, message: String, showHelpButton: Boolean = true) {
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this).apply {
                title?.let {
                    setTitle(it)
                }
                setMessage(message)
                setPositiveButton(getString(R.string.general_ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                if (showHelpButton) {
                    // The help button opens the support page in an external viewer through
                    // ACTION_VIEW, then closes the alert.
                    setNegativeButton(getString(R.string.general_help)) { dialog, _ ->
                        // Open the support page
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://support.example/support/home")

                        startActivity(intent)
                        dialog.dismiss()
                    }
                }
            }.create().apply {
                show()
            }
        }
    }

    override fun onDestroy() {
        // Dismisses the dialog before super.onDestroy so it is not left attached to the window
        // being destroyed.
        dismissLoadingDialog()
        super.onDestroy()
    }
}
