/*
 * Runs the startup checks an Activity needs at launch: notification-permission tracking, deep-link
 * resolution, notification-type and training-phase lookup, the remote-config fetch and version
 * gate, and loading the signed-in user. The suspend methods wrap Firebase Task callbacks in
 * suspendCoroutine. They hand the Continuation to small private listener classes, which resume it
 * with a result, or with null on failure. loadCurrentUser takes the user from DataCache when it is
 * there and reads Firestore only when the cache is empty, then stores the loaded user in the
 * cache. fetchRemoteConfig activates fetched values, so calling it before isAppVersionApproved
 * lets the gate read the new threshold.
 */
package app.lannetro

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationManagerCompat

import app.training2.TrainingManager

import app.notify.NotificationEvent

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.UserPropertiesManager
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsManager
import horse.schvung.equilab.notifications.NotificationHelper

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.isActive

class LaunchHelper(
    private val activity: Activity
) {

    /**
     * Compares the system notification setting with the stored flag. A change from true to false
     * since the last check is tracked as a revocation. The flag is then overwritten, so one
     * revocation is reported once and not on every launch.
     */
    fun checkNotificationPermission() {
        val notificationManager = NotificationManagerCompat.from(activity)
        val enabled = notificationManager.areNotificationsEnabled()
        val settings = AppPrefs

        if (settings.notificationsEnabled && !enabled) {
            SegmentAnalyticsEvent.NotificationPermissionRevoked.trackEvent()
        }

        settings.notificationsEnabled = enabled
    }

    /**
     * A link that already uses the app's own scheme is returned without a network call. Any other
     * intent goes to Firebase Dynamic Links, which resumes with null when there is no pending link
     * or the lookup fails.
     */
    suspend fun resolveDynamicLink(intent: Intent): Uri? {
        intent.data?.let { data ->
            if (data.scheme == "horse.schvung.equilab") {
                return data
            }
        }

        return suspendCoroutine { cont ->
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnCompleteListener(DynamicLinkListener(cont))
        }
    }

    /**
     * The "notificationId" extra takes priority and "type" is the fallback. The result is null
     * when neither extra is set.
     */
    fun getNotificationType(): NotificationType? {
        val id = activity.intent.getStringExtra("notificationId")
            ?: activity.intent.getStringExtra("type")
        return id?.let { NotificationType.getTypeWithId(it) }
    }

    /**
     * Live tracking on the app instance wins. Otherwise a manager still in ActiveTraining means
     * the session was cut off, which gives INTERRUPTED. A phase that reports isNotSaved gives
     * NOT_SAVED.
     */
    fun getTrainingPhase(): StartupManager.TrainingPhase {
        return if (App.getAppInstance().isTrainingTracking) {
            StartupManager.TrainingPhase.IS_TRAINING
        } else {
            when {
                TrainingManager.phase == TrainingManager.TrainingPhase.ActiveTraining -> StartupManager.TrainingPhase.INTERRUPTED
                TrainingManager.phase.isNotSaved() -> StartupManager.TrainingPhase.NOT_SAVED
                else -> StartupManager.TrainingPhase.NO_PHASE
            }
        }
    }

    /**
     * Fetches with a minimum cache interval of 1800 seconds. The listener activates the values
     * only when the fetch succeeds, and it resumes with the success flag.
     */
    suspend fun fetchRemoteConfig(remoteConfig: FirebaseRemoteConfig): Boolean =
        suspendCoroutine { cont ->
            FirebaseRemoteConfig.getInstance().fetch(1800)
                .addOnCompleteListener(FetchCompleteListener(remoteConfig, cont))
        }

    suspend fun isAppVersionApproved(remoteConfig: FirebaseRemoteConfig): Boolean {
        // A remote value of -1 disables the minimum version check
        val versionCode = 14637
        val lowestApproved = remoteConfig.getDouble("lowest_approved_app_version_android").toInt()
        // With a remote value of 14000.0, 14637 >= 14000 and the version is approved. With 15000.0
        // it is rejected. With -1.0 it passes whatever the version code. The -1 test uses the
        // value truncated to an int, while the comparison uses the raw double.
        return lowestApproved == -1 || versionCode >= remoteConfig.getDouble("lowest_approved_app_version_android")
    }

    /**
     * Resumes with null when there is no current user id. It resumes at once with the cached user
     * when one exists, and otherwise with the result of the Firestore read.
     */
    suspend fun loadCurrentUser(): UserData? {
        CrashReporter.log("isLoggedIn")

        return suspendCoroutine { cont ->
            val loginFailed = Ref.BooleanRef()

            val id = AppUtils.getCurrentUserId()
                ?: return@suspendCoroutine cont.resume(null)

            val userData = DataCache.getInstance().userData
            if (userData != null) {
                cont.resume(userData)
            } else {
                // UserSnapshotHandler is a plain function type, so SuccessForwarder adapts it to
                // OnSuccessListener.
                val handler = UserSnapshotHandler(loginFailed, cont)
                UserData.documentRef(id).get()
                    .addOnSuccessListener(SuccessForwarder(handler))
                    .addOnFailureListener(UserLoadFailureListener(loginFailed, cont))
            }
        }
    }

    /**
     * Creates the notification channels first, then passes the launching intent to
     * NotificationEvent for click handling.
     */
    fun handleNotificationIntent() {
        val helper = NotificationHelper(activity)
        helper.createChannels()
        NotificationEvent.handleClickIntent(activity.intent)
    }

    /**
     * The user is identified only when both the profile and the Firebase auth user exist. In every
     * other case only device traits are sent, as group traits.
     */
    fun trackUserSegment(data: UserData?) {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (data != null && firebaseUser != null) {
            SegmentAnalyticsManager.identifyUser(data, firebaseUser)
        } else {
            val device = SegmentAnalyticsManager.buildDeviceTraits()
            SegmentAnalyticsManager.groupTraits(device)
        }
    }

    fun refreshUserProperties() {
        UserPropertiesManager.getInstance().setUserProperties()
    }

    private class DynamicLinkListener(
        private val continuation: Continuation<Uri?>
    ) : OnCompleteListener<PendingDynamicLinkData> {
        override fun onComplete(task: Task<PendingDynamicLinkData>) {
            // Returns without resuming when the caller's job is no longer active.
            if (!continuation.context.isActive) {
                return
            }
            
            // A failed lookup is logged and mapped to null, so the caller cannot tell it apart
            // from having no link.
            if (task.exception != null) {
                CrashReporter.log("DynamicLink Exception: ${task.exception}")
                continuation.resume(null)
            } else {
                continuation.resume(task.result?.link)
            }
        }
    }

    private class FetchCompleteListener(
        private val remoteConfig: FirebaseRemoteConfig,
        private val continuation: Continuation<Boolean>
    ) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) remoteConfig.activate()
            continuation.resume(task.isSuccessful)
        }
    }

    private class UserSnapshotHandler(
        private val loginFailed: Ref.BooleanRef,
        private val continuation: Continuation<UserData?>
    ) : (Any?) -> Any {

        fun handleUserSnapshot(snapshot: DocumentSnapshot?) {
            val userData = snapshot?.toObject(UserData::class.java)

            // A missing or unconvertible document counts as a failed login: the flag is set, a
            // non-fatal is recorded, and the call resumes with null. A successful load after a
            // recorded failure is also reported before caching.
            if (userData != null) {
                if (loginFailed.element) {
                    CrashReporter.log("User id is: ${AppUtils.getCurrentUserId()}")
                    CrashReporter.recordNonFatal(Throwable("Succesful login after unsuccesful, user not loaded"))
                }
                DataCache.getInstance().saveUserData(userData)
                continuation.resume(userData)
            } else {
                loginFailed.element = true
                CrashReporter.log("User id is: ${AppUtils.getCurrentUserId()}")
                CrashReporter.recordNonFatal(Throwable("Not succesful login, user not loaded"))
                continuation.resume(null)
            }
        }

        override operator fun invoke(p1: Any?): Any {
            // A non-null value that is not a DocumentSnapshot throws ClassCastException here. Unit
            // is returned to satisfy the function type.
            val snapshot: DocumentSnapshot? = p1 as DocumentSnapshot?
            handleUserSnapshot(snapshot)
            return Unit
        }
    }

    private class UserLoadFailureListener(
        private val loginFailed: Ref.BooleanRef,
        private val continuation: Continuation<UserData?>
    ) : OnFailureListener {

        /**
         * Reports the same way as a missing snapshot. The exception itself is not logged, only the
         * current user id.
         */
        fun handleLoadFailure(exception: Exception) {
            loginFailed.element = true
            CrashReporter.log("User id is: ${AppUtils.getCurrentUserId()}")
            CrashReporter.recordNonFatal(Throwable("Not succesful login, user not loaded"))
            continuation.resume(null)
        }

        override fun onFailure(p0: Exception) {
            handleLoadFailure(p0)
        }
    }

    private class SuccessForwarder(
        private val function: (Any?) -> Any
    ) : OnSuccessListener<Any?> {

        /**
         * Passes the task result unchanged to the wrapped function and ignores what it returns.
         */
        override fun onSuccess(result: Any?) {
            function(result)
        }
    }
}
