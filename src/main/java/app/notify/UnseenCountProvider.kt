/*
 * Reads the current user's unseen notification and feed post counts from their Firestore user
 * document, either through live snapshot listeners or through one-off reads. Each entry point
 * takes the user id from AppUtils and stops early when there is none. The variants differ in how
 * they report a missing user, a missing field or a failed read.
 */
package app.notify

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import horse.schvung.equilab.models.UserData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

class UnseenCountProvider {

    /**
     * Listens to the current user's document and reports
     * (unseen notification count, unseen feed post count).
     */
    fun fetchUnseenCounts(completion: (Int, Any?) -> Unit
    )  {
        // With no signed-in user nothing is registered and completion is never called. The
        // registration isn't returned, so the caller gets no handle to remove this listener.
        val uid = AppUtils.currentUserId ?: return
        UserData.documentRef(uid).addSnapshotListener { snap, e ->
            handleUnseenCounts(completion, snap, e)
        }
    }

    /**
     * Listens to the current user's document and reports (unseen notification count, error).
     */
    fun observe(completion: (Int?, Throwable?) -> Unit): ListenerRegistration? {
        val uid = AppUtils.currentUserId ?: return null
        // On an error snap is null, so completion gets a null count together with the exception; a
        // document without the field also gives null.
        return UserData.documentRef(uid).addSnapshotListener { snap, e ->
            completion(snap?.toObject(UserData::class.java)?.unseenNotificationCount?.toInt(), e)
        }
    }

    private fun handleUnseenCounts(completion: (Int, Any?) -> Unit,
                                   snap: DocumentSnapshot?, ex: FirebaseFirestoreException?) {
        // Errors, and snapshots that don't map to UserData, produce no callback at all. A user
        // with missing counts reports 0, so 3 unseen notifications and no feed field give (3, 0).
        if (snap != null) {
            val user = snap.toObject(UserData::class.java)
            if (user != null) {
                val notif = user.unseenNotificationCount?.toInt() ?: 0
                val feed = user.unseenFeedPostCount?.toInt() ?: 0
                completion.invoke(notif, feed)
            }
        }
    }

    /**
     * Suspending read of the unseen notification count; null when unavailable.
     */
    suspend fun fetchUnseenNotificationCount(): Int? {
        val uid = AppUtils.currentUserId ?: return null
        return try {
            UserData.documentRef(uid).get().await()
                .toObject(UserData::class.java)?.unseenNotificationCount?.toInt()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is recorded as a generic non-fatal and reported to the caller as
            // null.
            CrashReporter.recordNonFatal(Throwable("Unable to get the notification count"))
            null
        }
    }

    /**
     * Reads the unseen notification count once; failures report 0 with the reason.
     */
    fun fetchSingleNotificationCount(completion: (Int, Throwable?) -> Unit) {
        // Every path calls completion once. A missing user, snapshot, user object or field, or a
        // failed read, each report 0 with a reason; otherwise the real count comes with null.
        val uid = AppUtils.currentUserId
        if (uid == null) {
            completion.invoke(0, Throwable("Empty user id"))
            return
        }

        UserData.documentRef(uid).get()
            .addOnSuccessListener { snapshot ->
                if (snapshot == null) {
                    completion.invoke(0, Throwable("getSingleNotificationCount failure. reason: Empty snapshot"))
                    return@addOnSuccessListener
                }

                val user = snapshot.toObject(UserData::class.java)
                if (user == null) {
                    completion.invoke(0, Throwable("getSingleNotificationCount failure. reason: Empty user"))
                    return@addOnSuccessListener
                }

                // A missing field counts as a failure here, unlike handleUnseenCounts, which
                // defaults it to 0.
                val count = user.unseenNotificationCount?.toInt()
                if (count == null) {
                    completion.invoke(0, Throwable("getSingleNotificationCount failure. reason: Empty unseenNotificationCount"))
                    return@addOnSuccessListener
                }

                completion.invoke(count, null)
            }
              .addOnFailureListener { e ->
                  reportCountFailure(completion, e)
              }
    }

    private fun reportCountFailure(
        completion: (Int, Throwable?) -> Unit,
        exception: Exception,
    ) {
        // A failed read reports 0 together with the Firestore exception, so callers must check the
        // throwable to tell it apart from a real zero.
        completion.invoke(0, exception)
    }
}
