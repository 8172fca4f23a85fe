// Stand-in for the app's Google Fit helper (Google's sign-in and Fit services, not rebuilt): no
// account holds the Fit permissions, so a request is answered at once as cancelled (code 123).
package app.lannetro

import android.app.Activity

class GoogleFitHelper {
    fun hasPermissions(): Boolean = false

    fun requestPermissions(activity: Activity) {
        activity.createPendingResult(123, android.content.Intent(), 0).send(Activity.RESULT_CANCELED)
    }
}
