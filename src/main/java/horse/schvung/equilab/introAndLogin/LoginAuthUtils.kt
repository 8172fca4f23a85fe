/*
 * Wraps Firebase callback tasks (reading and merging the user's Firestore document, and signing in
 * with an auth credential) as suspend functions, so coroutine callers get a single nullable or
 * Boolean result. Each listener path resumes its continuation once. Failed sign-ins are recorded
 * to CrashReporter and shown to the user through handleCollision or showGenericError. An account
 * that exists with a different credential gets a dialog that leads to the login screen or a
 * password-reset email. A successful save also sends a sign-up analytics event.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.SetOptions

import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

import app.lannetro.CrashReporter

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Has no instances of its own; all the helpers sit in the companion object.
 */
sealed class LoginAuthUtils {

    companion object {
        /**
         * Returns the mapped UserData, or null when the read fails or Firestore's toObject finds
         * no document to map.
         */
        suspend fun fetchUserData(userId: String): UserData? {
            return suspendCoroutine { continuation ->
                UserData.documentRef(userId).get()
                    .addOnSuccessListener { result ->
                        continuation.resume(result.toObject(UserData::class.java))
                    }
                    .addOnFailureListener { exception ->
                        CrashReporter.recordNonFatal(
                            Throwable("Failed to get userData", exception)
                        )
                        // Resuming with null makes a failed read look the same to callers as a
                        // missing document; the cause is only kept in the crash report.
                        continuation.resume(null)
                    }
            }
        }

        /**
         * Returns true only when the Firebase sign-in task succeeds. On failure it shows a toast
         * or dialog on the given activity before resuming false, so the caller need not show its
         * own error.
         */
        suspend fun signInWithCredential(
            credential: AuthCredential,
            activity: Activity
        ): Boolean = suspendCoroutine { continuation ->
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        CrashReporter.log("Failed to login with apple credential, failure")
                        CrashReporter.log("Exception ${task.exception!!.message}")
                        // errorCode is filled only when the exception is a FirebaseAuthException;
                        // otherwise it is null.
                        CrashReporter.recordNonFatal(
                            exception = Throwable("Failed to login with Facebook credential"),
                            extraInfo = mapOf(
                                "message" to task.exception?.message,
                                "errorCode" to (task.exception as? FirebaseAuthException)?.errorCode
                            )
                        )

                        (task.exception as? FirebaseAuthUserCollisionException)
                            ?.let { handleCollision(it, activity) }
                            ?: showGenericError(activity)
                        // Resumes only after the toast or dialog has been triggered, so callers
                        // see false while that UI is already showing.
                        continuation.resume(false)
                    } else {
                        continuation.resume(true)
                    }
                }
        }

        /**
         * SetOptions.merge writes the fields in userData and keeps the stored fields it does not
         * set. The result is the write task's success flag.
         */
        suspend fun saveUserData(
            userId: String,
            userData: UserData,
            method: String
        ): Boolean = suspendCoroutine { continuation ->
            UserData.documentRef(userId).set(userData, SetOptions.merge())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The email comes from the currently signed-in Firebase user, not from
                        // userData, and is null if no one is signed in.
                        val user = FirebaseAuth.getInstance().currentUser
                        SegmentAnalyticsEvent.SignUpCompleted.trackEvent(
                            mapOf(
                                "first_name" to userData.firstName,
                                "last_name" to userData.lastName,
                                "user_id" to userData.id,
                                "email" to user?.email,
                                "method" to method
                            )
                        )
                    }
                    // Runs on both outcomes, so the caller always resumes, with false when the
                    // write failed.
                    continuation.resume(task.isSuccessful)
                }
        }

        /**
         * Fallback for failures that have no specific message; it records a non-fatal and shows a
         * long toast asking the user to check their connection.
         */
        private fun showGenericError(activity: Activity) {
            CrashReporter.recordNonFatal(
                Throwable("LoginSignupActivity: error on signup")
            )
            Toast.makeText(
                activity,
                activity.getString(R.string.general_please_check_internet),
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * If the user is already on LoginActivity, this only fills its email field; otherwise it
         * starts LoginActivity with the email.
         */
        private fun openLoginScreen(
            act: Activity,
            email: String,
            di: DialogInterface,
            i: Int
        ) {
            val intent = LoginActivity.createIntent(act, email)
            if (act is LoginActivity) {
                act.setEmailField(email)
            } else {
                LoginActivity.createIntent(act, email)
                act.startActivity(intent)
            }
        }

        /**
         * Sends the reset email to the account's address and reports the outcome with a toast once
         * the task completes.
         */
        private fun sendPasswordReset(email: String, activity: Activity, di: DialogInterface, i: Int) =
            FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener { task -> showPasswordResetResult(activity, task) }

        private fun showPasswordResetResult(activity: Activity, task: Task<Void>) {
            if (task.isSuccessful) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.login_reset_link),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.general_connection_error),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        private fun dismissDialog(dialog: DialogInterface, int: Int) {
            dialog.dismiss()
        }

        /**
         * Picks the feedback from the collision error code. Both "already in use" codes show the
         * same long toast, and unknown codes get the generic error.
         */
        private fun handleCollision(e: FirebaseAuthUserCollisionException, activity: Activity) {
            when (e.errorCode) {
                "ERROR_EMAIL_ALREADY_IN_USE" -> Toast
                    .makeText(
                        activity, activity.getString(R.string.login_already_a_member_login),
                        Toast.LENGTH_LONG
                    )
                    .show()

                "ERROR_CREDENTIAL_ALREADY_IN_USE" -> Toast
                    .makeText(
                        activity, activity.getString(R.string.login_already_a_member_login),
                        Toast.LENGTH_LONG
                    )
                    .show()

                "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> {
                    // Without an email the dialog could not name the account or send a reset, so
                    // it falls back to the generic error.
                    val existingEmail = e.email ?: return showGenericError(activity)
                    AlertDialog.Builder(activity).apply {
                        setTitle(activity.getString(R.string.login_already_have_account))
                        setMessage(
                            activity.getString(
                                R.string.login_account_exists_with_different_credential,
                                existingEmail
                            )
                        )
                        // The positive button leads to login with the existing email, the negative
                        // one sends a password reset, and the neutral one just closes the dialog.
                        setPositiveButton(activity.getString(R.string.login_log_in)) { di, i ->
                            openLoginScreen(activity, existingEmail, di, i)
                        }
                        setNegativeButton(activity.getString(R.string.login_forgot_password)) { di, i ->
                            sendPasswordReset(existingEmail, activity, di, i)
                        }
                        setNeutralButton(activity.getString(R.string.general_cancel)) { di, i ->
                            dismissDialog(di, i)
                        }
                    }.create().show()
                }

                else -> showGenericError(activity)
            }
        }
    }
}
