// Stand-in for the app's Sign in with Apple helper (a sign-in service, not rebuilt): no provider
// answers, so every sign-in ends without a result, which the callers take as cancelled.
package signin

import android.app.Activity
import com.google.firebase.auth.AuthResult

class AppleSignIn {
    fun signIn(activity: Activity): AuthResult? = null
}
