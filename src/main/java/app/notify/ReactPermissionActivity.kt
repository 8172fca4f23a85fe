/*
 * Wraps the runtime permission dialog in a suspend function for a React activity. Each
 * continuation waits in the list at the position that served as its request code until the result
 * callback resumes it with true only when the first permission was granted.
 */
package app.notify

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.facebook.react.ReactActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

abstract class ReactPermissionActivity : ReactActivity() {
    // pending permission requests, indexed by request code
    private val pendingRequests = mutableListOf<Continuation<Boolean>?>()

    open override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val succeeded = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // Unknown request codes and cancelled requests, whose slots hold null, are skipped without
        // resuming anything.
        pendingRequests.getOrNull(requestCode)?.resume(succeeded)
    }

    suspend fun requestPermission(permission: String): Boolean = suspendCancellableCoroutine { completion ->
        val i = pendingRequests.size
        pendingRequests.add(completion)
        completion.invokeOnCancellation { pendingRequests[i] = null }
        ActivityCompat.requestPermissions(this, arrayOf(permission), i)
    }
}
