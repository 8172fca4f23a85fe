/*
 * Signs a user in with Facebook, then into Firebase Auth with the Facebook access token, and
 * either resumes an existing account or creates a new one. login runs the whole sequence in a
 * main-thread coroutine. requestFacebookLogin and fetchGraphUserData turn the SDK's callbacks into
 * suspending calls through small callback classes that resume a continuation. Each path through
 * login ends either with one call to the caller's AuthError callback or by starting the startup
 * flow. For a new user, Graph profile fields fill a UserData record, and the profile picture is
 * downloaded and uploaded on a separate IO coroutine that is not awaited.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.StartupManager
import app.auth.AuthError
import app.media.PictureUploader
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult as FacebookLoginResult
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FacebookLoginHelper {
    /**
     * loginOnly decides what happens to a Firebase user with no stored UserData: it is either
     * rejected with USER_DOES_NOT_EXISTS and logged out of Facebook, or treated as a new signup.
     */
    fun login(
        act: Activity,
        loginOnly: Boolean,
        callbackManager: CallbackManager,
        callback: (AuthError) -> Unit
    ) {
        // A fresh scope is created on each call and no reference to it is kept, so nothing here
        // can cancel the coroutine once it is launched.
        CoroutineScope(Dispatchers.Main).launch {
            // Request facebook login
            val loginResult = requestFacebookLogin(act, callbackManager)
            // A non-null status means the Facebook step was cancelled or failed; it is passed to
            // the caller as is, and Firebase is never contacted.
            loginResult.status?.let { status ->
                callback(status)
                return@launch
            }

            // Login to firebase
            val accessToken = loginResult.token
            // This point is reached only after onSuccess, which copies result.accessToken, but
            // that token is still checked before it is used.
            if (accessToken == null) {
                CrashReporter.recordNonFatal(Throwable("Failed to login facebook user as token was null"))
                callback(AuthError.MISSING_FACEBOOK_ACCESS_TOKEN)
                return@launch
            }
            val credentials = FacebookAuthProvider.getCredential(accessToken.token)
            val isLoggedIn = LoginAuthUtils.signInWithCredential(credentials, act)
            val userId = AppUtils.getCurrentUserId()
            // Both conditions must hold. On failure the Facebook session is logged out so that a
            // retry starts from a clean state.
            if (!isLoggedIn || userId == null) {
                CrashReporter.recordNonFatal(
                    Throwable("Failed to login facebook user to firebase"),
                    mapOf(
                        "isLoggedIn" to isLoggedIn,
                        "userId" to userId
                    )
                )
                callback(AuthError.FAILED_LOGGING_IN_WITH_FACEBOOK)
                LoginManager.getInstance().logOut()
                return@launch
            }

            // Determine if this is a startup flow or new signup
            val userData = LoginAuthUtils.fetchUserData(userId)
            // A missing record and a record without an id both count as no existing account.
            if (userData == null || userData.id == null) {
                if (loginOnly) {
                    callback(AuthError.USER_DOES_NOT_EXISTS)
                    LoginManager.getInstance().logOut()
                    return@launch
                } else {
                    // New user
                    // Query facebook graph to fill out newly created user's details
                    val graphUserData = fetchGraphUserData(accessToken)
                    FirebaseAnalytics.getInstance(act).setUserId(userId)
                    // Log Signup complete
                    AnalyticsEvent.facebookSignUp.log()
                    AnalyticsEvent.signUp.log()
                    // new user
                    val newUser = buildUserData(userId, graphUserData)

                    // Add user data to firebase
                    FirebaseAuth.getInstance().currentUser?.updateProfile(
                        UserProfileChangeRequest.Builder()
                            .setDisplayName(newUser.firstName + " " + newUser.lastName)
                            .build()
                    )
                    // The profile update above is not awaited, but saving is. If saving fails, the
                    // Facebook session is not logged out, unlike the earlier failure paths, and
                    // the startup flow is not started.
                    val isUserDataSaved =
                        LoginAuthUtils.saveUserData(
                            userId,
                            newUser,
                            "Facebook"
                        )
                    if (!isUserDataSaved) {
                        CrashReporter.recordNonFatal(Throwable("Failed loading up userdata"))
                        callback(AuthError.FAILED_LOADING_UP_USER_DATA)
                        return@launch
                    }

                    // Start startup flow
                    StartupManager(act).startStartupFlow(true)
                    // Returning here skips the LoginCompleted event, which only existing users
                    // get; the startup flow receives true on this signup path and false below.
                    return@launch
                }
            }
            // Log login complete
            val currentUserEmail = FirebaseAuth.getInstance().currentUser?.email
            // The email comes from the Firebase user and may be null.
            SegmentAnalyticsEvent.LoginCompleted.trackEvent(
                mapOf("email" to currentUserEmail, "method" to "Facebook")
            )

            // Start startup flow
            StartupManager(act).startStartupFlow(false)
        }
    }

    /**
     * Resumes with whatever object the Graph callback delivers, which may be null; buildUserData
     * then leaves the name and id fields null.
     */
    private suspend fun fetchGraphUserData(accessToken: AccessToken): JSONObject? {
        return suspendCoroutine { continuation ->
            // Get user information
            val bundle = Bundle()
            // buildUserData reads only first_name, last_name and id from these fields.
            bundle.putString(
                "fields",
                "id,first_name,last_name,link,gender,birthday,email,picture"
            )
            val request =
                GraphRequest.newMeRequest(accessToken, GraphRequestCallback(continuation))
            request.parameters = bundle
            request.executeAsync()
        }
    }

    /**
     * Starting the login before registering the callback still works, because the result reaches
     * the callback later through callbackManager, not during this synchronous block.
     */
    private suspend fun requestFacebookLogin(
        activity: Activity,
        callbackManager: CallbackManager
    ): LoginResult {
        return suspendCoroutine { continuation ->
            val permissions = listOf(
                "public_profile",
                "email",
                "user_friends"
            )
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
            // Shared with the callback, which sets either the token or the status before resuming.
            val loginResult = LoginResult()
            LoginManager.getInstance()
                .registerCallback(
                    callbackManager,
                    FacebookLoginCallback(
                        continuation,
                        loginResult,
                        activity
                    )
                )
        }
    }

    /**
     * For example, with null Graph data each of the three lookups logs a non-fatal and returns
     * null, so the user has no names or facebookId and no picture download starts.
     */
    private fun buildUserData(userId: String, userData: JSONObject?): UserData {
        val newUserData = UserData(userId)
        newUserData.firstName = getJsonString(userData, "first_name")
        newUserData.lastName = getJsonString(userData, "last_name")
        val facebookId = getJsonString(userData, "id")
        newUserData.facebookId = facebookId
        newUserData.createdAt = Timestamp.now()

        // Launched without being awaited. The returned UserData does not depend on the picture, so
        // the upload may finish after the user data has been saved.
        CoroutineScope(Dispatchers.IO).launch {
            facebookId?.let { downloadProfilePicture(it) }
        }
        return newUserData
    }

    /**
     * getString throws JSONException when the key is absent; both that case and null input give
     * null after recording a non-fatal.
     */
    private fun getJsonString(userData: JSONObject?, value: String): String? {
        return if (userData != null) {
            try {
                userData.getString(value)
            } catch (e: JSONException) {
                CrashReporter.recordNonFatal(Throwable("Error parsing $value"))
                null
            }
        } else {
            CrashReporter.recordNonFatal(Throwable("Nullpointer error parsing $value"))
            null
        }
    }

    private fun downloadProfilePicture(facebookId: String) {
        try {
            // The requested height is in pixels, converted from 1200 dp.
            val pictureSize = AppUtils.dpToPx(1200)
            val protocolURL = URL("https://graph.facebook.com/$facebookId/picture?height=$pictureSize")
            val urlConnection = protocolURL.openConnection()
            // Wraps the connection for Firebase performance monitoring; the result is cast back to
            // a plain URLConnection.
            val httpURLConnection = FirebasePerfUrlConnection.instrument(urlConnection) as URLConnection
            // The finally block disconnects even when reading or decoding throws.
            val imageBitmap = try {
                val inputStream = httpURLConnection.inputStream
                inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                (httpURLConnection as? HttpURLConnection)?.disconnect()
            }
            // Nothing is uploaded when the stream could not be decoded into a bitmap or when its
            // width is 1 pixel or less.
            if (imageBitmap != null && imageBitmap.width > 1) {
                PictureUploader().uploadPicture(
                    bitmap = imageBitmap,
                    callback = EmptyStringHandler
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught here; on such a failure the stack trace is printed and no
            // upload takes place.
            e.printStackTrace()
        }
    }

    /**
     * Satisfies uploadPicture's callback parameter while ignoring the value it reports.
     */
    private object EmptyStringHandler : (String?) -> Unit {
        override fun invoke(value: String?) {
            // no-op
        }
    }

    /**
     * A mutable holder filled by FacebookLoginCallback; a non-null status marks failure, otherwise
     * token carries the result.
     */
    private class LoginResult {
        var token: AccessToken? = null
        var status: AuthError? = null
    }

    private class FacebookLoginCallback(
        private val continuation: Continuation<LoginResult>,
        private val loginResult: LoginResult,
        private val activity: Activity
    ) : FacebookCallback<FacebookLoginResult> {
        public override fun onSuccess(result: FacebookLoginResult) {
            // The continuation is resumed only while the waiting coroutine's context is still
            // active.
            if(continuation.context.isActive) {
                loginResult.token = result.accessToken
                continuation.resume(loginResult)
            }
        }

        override fun onCancel() {
            CrashReporter.log("Facebook onCancel Callback")
            if(continuation.context.isActive) {
                loginResult.status = AuthError.CANCELLED
                continuation.resume(loginResult)
            }
        }

        /**
         * Unlike the other two callbacks, this one resumes without checking whether the coroutine
         * is still active, after showing the error text in a short Toast.
         */
        override fun onError(error: FacebookException) {
            CrashReporter.log("Facebook error: " + error.message)
            CrashReporter.recordNonFatal(Throwable("Facebook login Error"))
            Toast.makeText(activity, "" + error.localizedMessage, Toast.LENGTH_SHORT)
                .show()
            loginResult.status = AuthError.FACEBOOK_LOGIN_ERROR
            continuation.resume(loginResult)
        }
    }

    private class GraphRequestCallback(
        private val continuation: Continuation<JSONObject?>
    ) : GraphRequest.GraphJSONObjectCallback {
        /**
         * The GraphResponse is ignored; a null jsonObject is passed through unchanged to
         * fetchGraphUserData.
         */
        override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?) {
            continuation.resume(jsonObject)
        }
    }
}
