package common

import com.google.firebase.auth.FirebaseAuth

/**
 * Refreshes the signed-in user's session, so a changed or removed account is seen on return to
 * the tabs. Does nothing when no user is signed in.
 */
object SessionRefresher {
    fun refresh() {
        FirebaseAuth.getInstance().currentUser?.reload()
    }
}
