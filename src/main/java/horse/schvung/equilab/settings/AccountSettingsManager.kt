/*
 * Drives account-management flows for the signed-in Firebase user: reauthentication, linking and
 * unlinking sign-in providers, changing the email, deleting the account, and signing out with an
 * app restart. Each flow first gets a credential by suspending a coroutine until a dialog, a
 * Facebook login or an Apple sign-in resolves, then runs the matching FirebaseUser task and
 * reports back through a Boolean callback. The source of the reauthentication credential depends
 * on the providers already on the current user, checked in the order Facebook, password, Apple.
 * One non-cancelable loading dialog is shared by all flows and is shown around network calls.
 * Deletion chains a password prompt, reauthentication, a final confirmation, and then sign-out
 * with a restart.
 */
package horse.schvung.equilab.settings

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.facebook.login.LoginResult as FacebookLoginResult
import com.facebook.login.LoginManager
import app.lannetro.CrashReporter
import signin.AppleSignIn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Handles account linking, unlinking, email updates, deletion, and reauthentication flows.
 */
class AccountSettingsManager(
    val activity: Activity,
    private val callbackManager: CallbackManager
) {
    /**
     * Used only by the provider checks, which read currentUser at call time rather than the
     * FirebaseUser passed into each flow.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()
    /**
     * Created once per manager and reused by every flow; because it is non-cancelable, the back
     * key cannot close it, so only the code paths that call dismiss() remove it.
     */
    private val loadingDialog = Dialog(activity).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(activity.layoutInflater.inflate(R.layout.dialog_loading_with_text, null))
    }

    /**
     * Reauthenticate current user before linking an alternative provider.
     */
    fun reauthenticateAndLink(
        user: FirebaseUser,
        accountType: AccountType,
        callback: (linkSuccess: Boolean) -> Unit
    ) {
        // The flag from reauthenticate means error, so false continues to linking. A failed
        // reauthentication dismisses the loading dialog and reports false to the caller.
        reauthenticate(user, callback = { error ->
            if (!error) {
                linkAccount(accountType, user, callback)
            } else {
                loadingDialog.dismiss()
                callback(false)
            }
        })
    }

    /**
     * Reauthenticate the user. Chooses a strategy based on existing providers.
     */
    fun reauthenticate(
        user: FirebaseUser,
        password: String? = null,
        callback: (error: Boolean) -> Unit
    ) {
        // Runs on Main because every credential helper may show UI. The scope is created fresh
        // here, so it is not cancelled along with the activity.
        CoroutineScope(Dispatchers.Main).launch {
            // The order of the branches decides the method. A user with both Facebook and password
            // providers is reauthenticated through Facebook, and any password argument is ignored.
            val credential: AuthCredential? = when {
                hasFacebookProvider() -> awaitFacebookCredential()
                // With a supplied password, the email comes from the user record. Without one, a
                // dialog asks for both email and password.
                hasPasswordProvider() -> if (password != null) EmailAuthProvider.getCredential(
                    user.email ?: "",
                    password
                ) else awaitEmailCredential(true)

                // The Apple branch is reached only when the user has neither a Facebook nor a
                // password provider.
                hasAppleProvider() -> awaitAppleCredential()
                else -> null
            }
            // A null credential covers a cancelled dialog, blank fields, a failed social login, or
            // no recognized provider. All of these are reported as an error without any network
            // call.
            if (credential != null) {
                user.reauthenticate(credential)
                    .addOnSuccessListener { callback(false) }
                    .addOnFailureListener { e ->
                        CrashReporter.recordNonFatal(
                            Throwable("Failed to reauthenticateUser", e)
                        )
                        // Only FirebaseAuthException carries an error code, so other failures are
                        // logged and reported without a toast.
                        if (e is FirebaseAuthException) {
                            showErrorByCode(e.errorCode)
                        }
                        callback(true)
                    }
            } else {
                callback(true)
            }
        }
    }

    /**
     * Deletes the FCM token and signs out in the background, then restarts the app from MainActivity.
     */
    fun signOutAndRestart() {
        // Token deletion and sign-out run on IO at the same time as the restart below. The restart
        // does not wait for them to finish.
        CoroutineScope(Dispatchers.IO).launch {
            FirebaseMessaging.getInstance().deleteToken()
            App.instance.signOut()
        }
        val intent = Intent(activity, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes the existing back stack, so MainActivity becomes the
        // only activity in the new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Shows unlink confirmation dialog.
     */
    fun showUnlinkDialog(
        user: FirebaseUser,
        accountType: AccountType,
        callback: (unlinkSuccess: Boolean) -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.getString(R.string.link_account_unlink_title, accountType.accountName))
        builder.setMessage(activity.getString(R.string.link_account_unlink_message, accountType.accountName))
        // In this dialog the positive button cancels and the negative button performs the unlink.
        builder.setPositiveButton(R.string.general_cancel) { dialogInterface: DialogInterface, _ ->
            callback(false); dialogInterface.cancel()
        }
        // The confirmation closes before the loading dialog appears. The provider is removed by
        // its ID; for example, FACEBOOKACCOUNT unlinks "facebook.com".
        builder.setNegativeButton(R.string.link_account_unlink_button) { dialogInterface: DialogInterface, _ ->
            dialogInterface.cancel()
            loadingDialog.show()
            user.unlink(accountType.providerId)
                .addOnSuccessListener {
                    // Success notifies the caller first and then hides the loading dialog.
                    callback(true); loadingDialog.dismiss()
                }
                .addOnFailureListener {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.link_account_failed_unlick_message),
                        Toast.LENGTH_LONG
                    ).show()
                    callback(false)
                    loadingDialog.dismiss()
                }
        }
        builder.create().show()
    }

    /**
     * Re-authenticates (if needed) and updates the user's email.
     */
    fun updateEmail(user: FirebaseUser, newEmail: String, callback: (success: Boolean) -> Unit) {
        // Reauthentication always runs before the email change. Only when it returns no error is
        // the loading dialog shown and updateEmail called.
        reauthenticate(user, callback = { error ->
            if (!error) {
                loadingDialog.show()
                user.updateEmail(newEmail)
                    .addOnSuccessListener {
                        // Posts to the UI thread so that dismissing the dialog and running the
                        // callback happen where views may be touched.
                        activity.runOnUiThread {
                            loadingDialog.dismiss(); callback(true)
                        }
                    }
                    .addOnFailureListener { e ->
                        CrashReporter.recordNonFatal(Throwable("Failed to update email", e))
                        activity.runOnUiThread {
                            loadingDialog.dismiss(); callback(false)
                        }
                    }
            } else {
                loadingDialog.dismiss()
            }
        })
    }

    /**
     * Shows an error toast based on a Firebase error code.
     */
    fun showErrorByCode(code: String) {
        // Can be reached from task failure listeners, so the toast is posted to the UI thread.
        activity.runOnUiThread { showErrorToast(code) }
    }

    private fun showErrorToast(code: String) {
        // Two Firebase codes get specific messages. Every other code falls back to the
        // check-your-internet message.
        when (code) {
            "ERROR_WRONG_PASSWORD" -> Toast.makeText(
                activity,
                activity.getString(R.string.settings_change_email_error_password),
                Toast.LENGTH_LONG
            ).show()

            "ERROR_EMAIL_ALREADY_IN_USE" -> Toast.makeText(
                activity,
                activity.getString(R.string.settings_change_email_error_email),
                Toast.LENGTH_LONG
            ).show()

            else -> Toast.makeText(
                activity,
                activity.getString(R.string.general_please_check_internet),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Show dialog asking the user to delete their account (and maybe re-enter password).
     */
    fun showDeleteAccountDialog(user: FirebaseUser) {
        val message = when {
            // A user with a Facebook or Apple provider gets the general message. Only
            // password-only users, or users with no provider, get the mail variant.
            hasFacebookProvider() || hasAppleProvider() -> R.string.settings_delete_account_message
            else -> R.string.settings_delete_account_mail
        }
        // Always inflated, but attached to the dialog only for password users (see the setView
        // call below).
        val dialogLayout = activity.layoutInflater.inflate(R.layout.password_edit_text, null)
        val text = dialogLayout.findViewById<EditText>(R.id.password_input)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.settings_delete_account)
        builder.setMessage(message)
        builder.setNegativeButton(R.string.settings_delete_account) { dialogInterface: DialogInterface, _ ->
            val password = if (hasPasswordProvider()) text.text.toString() else null
            reauthenticate(user, password, callback = { error ->
                dialogInterface.dismiss()
                if (!error) {
                    // The final confirmation appears only after reauthentication succeeds. On
                    // failure, the first dialog simply closes.
                    val lastBuilder = AlertDialog.Builder(activity)
                    lastBuilder.setTitle(R.string.settings_delete_account_title)
                    lastBuilder.setMessage(R.string.settings_delete_account_last_message)
                    lastBuilder.setNegativeButton(R.string.settings_delete_account) { lastInterface: DialogInterface, _ ->
                        user.delete()
                            .addOnSuccessListener {
                                // After deletion, signOutAndRestart clears the messaging token and
                                // the session, then restarts the app. A failed delete is only
                                // logged.
                                lastInterface.cancel(); signOutAndRestart()
                            }
                            .addOnFailureListener { e ->
                                lastInterface.cancel(); CrashReporter.recordNonFatal(
                                    Throwable("[!] Failed to delete user", e)
                                )
                            }
                    }
                    lastBuilder.setPositiveButton(R.string.general_cancel) { lastInterface: DialogInterface, _ ->
                        lastInterface.cancel()
                    }
                    lastBuilder.create().show()
                }
            })
        }
        builder.setPositiveButton(R.string.general_cancel) { dialogInterface: DialogInterface, _ ->
            dialogInterface.cancel()
        }
        // The password field appears only for password users. Others confirm deletion without
        // typing anything.
        if (hasPasswordProvider()) builder.setView(dialogLayout)
        val dialog = builder.create()
        dialog.show()
        if (hasPasswordProvider()) {
            // Button lookups work only after show(), which is why disabling and greying out happen
            // after the dialog is displayed.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.colorGrayDividerandIcons
                )
            )
            // Keeps the delete button enabled only while the field has text. Whitespace counts as
            // text, because the check is isNotEmpty.
            text.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (s.isNotEmpty()) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                            ContextCompat.getColor(activity, R.color.colorPrimaryText)
                        )
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                            ContextCompat.getColor(activity, R.color.colorGrayDividerandIcons)
                        )
                    }
                }
            })
        }
    }

    // =====================
    // Internal helpers
    // =====================

    private suspend fun awaitEmailCredential(isReauth: Boolean): AuthCredential? =
        suspendCoroutine { cont ->
            activity.runOnUiThread {
                // The same dialog serves both reauthentication (isReauth true) and linking a new
                // email account (isReauth false); only the title and description change.
                val title =
                    if (isReauth) R.string.link_account_authenticate else R.string.link_account_email_title
                val desc =
                    if (isReauth) R.string.link_account_reauthenticate else R.string.link_account_email_description
                val builder = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(desc)
                val dialogLayout =
                    activity.layoutInflater.inflate(R.layout.email_credentials_dialog, null)
                val emailInput = dialogLayout.findViewById<EditText>(R.id.input_email)
                val passwordInput =
                    dialogLayout.findViewById<EditText>(R.id.input_password)
                // If either field is blank, the coroutine resumes with null instead of a
                // credential.
                builder.setPositiveButton(R.string.general_submit) { dialog, _ ->
                    if (!emailInput.text.isNullOrBlank() && !passwordInput.text.isNullOrBlank()) {
                        cont.resume(
                            EmailAuthProvider.getCredential(
                                emailInput.text.toString(),
                                passwordInput.text.toString()
                            )
                        )
                        dialog.dismiss()
                    } else {
                        cont.resume(null)
                    }
                }
                builder.setNegativeButton(R.string.general_cancel) { dialog, _ ->
                    cont.resume(null); dialog.dismiss()
                }
                // Covers the back key and outside touches, so the suspended caller also resumes
                // when the dialog is dismissed without a button press.
                builder.setOnCancelListener { cont.resume(null) }
                builder.setView(dialogLayout)
                builder.show()
            }
        }

    /**
     * Starts a Facebook login and waits for its result. Results reach the callback only through
     * the callbackManager supplied by the owner of this manager.
     */
    private suspend fun awaitFacebookCredential(): AuthCredential? =
        suspendCoroutine { cont ->
            val fbService = LoginManager.Companion
            fbService.getInstance()
                .logIn(activity, listOf("public_profile", "email", "user_friends"))
            fbService.getInstance().registerCallback(callbackManager, object : FacebookCallback<FacebookLoginResult> {
                override fun onError(error: FacebookException) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "" + error.localizedMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    cont.resume(null)
                }

                override fun onSuccess(result: FacebookLoginResult) {
                    val token: AccessToken = result.accessToken
                    // The Facebook access token string is converted into a Firebase credential for
                    // reauthentication or linking.
                    val credential = FacebookAuthProvider.getCredential(token.token)

                    cont.resume(credential)
                }

                override fun onCancel() {
                    // A cancel is logged as a breadcrumb rather than a non-fatal error, and it
                    // resumes with null.
                    CrashReporter.log("Facebook getting credentials was cancelled")
                    cont.resume(null)
                }
            })
        }

    /**
     * Bridges the suspending Apple sign-in into this coroutine. A null AuthResult produces a null
     * credential.
     */
    private suspend fun awaitAppleCredential(): AuthCredential? =
        suspendCoroutine { cont ->
            CoroutineScope(Dispatchers.Main).launch {
                val result: AuthResult? = AppleSignIn().signIn(activity)
                cont.resume(result?.credential)
            }
        }

    /**
     * Unlike reauthenticate, the credential source here is chosen by the target account type, not
     * by the providers the user already has.
     */
    private fun linkAccount(
        accountType: AccountType,
        user: FirebaseUser,
        callback: (linkSuccess: Boolean) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val credential: AuthCredential? = when (accountType) {
                AccountType.EMAILACCOUNT -> awaitEmailCredential(false)
                AccountType.FACEBOOKACCOUNT -> awaitFacebookCredential()
                AccountType.APPLEACCOUNT -> awaitAppleCredential()
            }
            if (credential != null) {
                // The loading dialog is shown only after a credential exists, so it never covers
                // the credential dialogs.
                activity.runOnUiThread { loadingDialog.show() }
                user.linkWithCredential(credential)
                    .addOnSuccessListener {
                        activity.runOnUiThread {
                            loadingDialog.dismiss(); callback(true)
                        }
                    }
                    .addOnFailureListener { e ->
                        CrashReporter.recordNonFatal(
                            Throwable("Failed to link with ${accountType.name}", e)
                        )
                        // The failure is logged first; then the dialog is dismissed, a toast is
                        // shown, and false is reported on the UI thread.
                        activity.runOnUiThread { showLinkFailure(callback) }
                    }
            } else {
                loadingDialog.dismiss()
            }
        }
    }

    private fun showLinkFailure(callback: (linkSuccess: Boolean) -> Unit) {
        loadingDialog.dismiss()
        Toast.makeText(
            activity,
            activity.getString(R.string.link_account_failed_message),
            Toast.LENGTH_LONG
        ).show()
        callback(false)
    }

    /**
     * The provider checks return false when no user is signed in, because a null providerData
     * makes the comparison with true fail.
     */
    fun hasAppleProvider(): Boolean = firebaseAuth.currentUser?.providerData
        ?.any { it.providerId == "apple.com" } == true

    fun hasPasswordProvider(): Boolean = firebaseAuth.currentUser?.providerData
        ?.any { it.providerId == "password" } == true

    fun hasFacebookProvider(): Boolean = firebaseAuth.currentUser?.providerData

        ?.any { it.providerId == "facebook.com" } == true

    /**
     * providerId values match the IDs tested by the provider checks and passed to unlink.
     * accountName is inserted into the unlink dialog strings.
     */
    enum class AccountType(val providerId: String, val accountName: String) {
        EMAILACCOUNT("password", "Email"),
        FACEBOOKACCOUNT("facebook.com", "Facebook"),
        APPLEACCOUNT("apple.com", "Apple")
    }
}
