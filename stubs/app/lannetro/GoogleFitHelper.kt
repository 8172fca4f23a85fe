// Stand-in for the app's Google Fit helper (Google's sign-in and Fit services, not rebuilt): no
// account holds the Fit permissions; a request asks the phone for a Google account, and the
// screen gets the answer in its onActivityResult (code 123).
package app.lannetro

import android.accounts.AccountManager
import android.app.Activity

class GoogleFitHelper {
    fun hasPermissions(): Boolean = false

    fun requestPermissions(activity: Activity) {
        activity.startActivityForResult(
            AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null), 123)
    }
}
