/*
 * Turns Android's callback-based runtime permission request into a suspend call. Each request
 * stores its continuation at the list index it also uses as the request code, and the result
 * callback resumes that continuation with whether the first permission was granted.
 */
package app.notify

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import base.ReactBaseActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

abstract class PermissionActivity : ReactBaseActivity() {
    // pending permission requests, indexed by request code
    private val pendingRequests = mutableListOf<Continuation<Boolean>?>()

    /**
     * The first call uses request code 0, the second uses 1, and so on; cancellation nulls the
     * slot, so a late result resumes nothing.
     */
    suspend fun requestPermission(permission: String): Boolean = suspendCancellableCoroutine { completion ->
        val i = pendingRequests.size
        pendingRequests.add(completion)
        completion.invokeOnCancellation { pendingRequests[i] = null }
        ActivityCompat.requestPermissions(this, arrayOf(permission), i)
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array counts as denied, and getOrNull ignores codes this list never
        // issued.
        val succeeded = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        this.pendingRequests.getOrNull(requestCode)?.resume(succeeded)
    }
}
