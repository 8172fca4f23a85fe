/*
 * Acts as the launch screen and hands control to StartupManager once Google Play Services is
 * available. onCreate starts the crash reporter's startup trace and a lifetime performance trace
 * on an IO coroutine, and onDestroy stops the lifetime trace. onResume repeats the availability
 * check and the startup flow on every resume.
 */
package horse.schvung.equilab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.perf.FirebasePerformance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.StartupManager
import app.lannetro.simpleClassName
import java.util.concurrent.CancellationException

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, so the trace is created on first access, either in the IO coroutine from onCreate or
     * in onDestroy.
     */
    private val lifespanTrace by lazy { FirebasePerformance.getInstance().newTrace("main_activity_trace_android") }

    /**
     * Returns false when Play Services is not in the SUCCESS state, after showing Google's
     * resolution dialog with request code 0.
     */
    private fun checkGooglePlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            // Show Google's error dialog for the problem found
            googleAPI.getErrorDialog(this, result,0)?.show()
            return false
        }
        return true
    }
    override fun finish() {
        super.finish()
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Neither trace starts if the lifecycle scope is already cancelled.
                if (isActive) {
                    CrashReporter.getStartupTrace().start()
                    lifespanTrace.start()

                }
            } catch (e: CancellationException) {
                // Cancellation is logged as a non-fatal instead of being rethrown.
                CrashReporter.recordNonFatal(Throwable("Startup trace cancelled", e))
            }
        }



        simpleClassName()
        val currentUser = AppUtils.getCurrentUserId()
        "User: $currentUser"
    }

    override fun onDestroy() {
        lifespanTrace.stop()
        super.onDestroy()
    }

    /**
     * This runs on every resume, so returning to this activity repeats the check, any error dialog
     * and the startup flow.
     */
    override fun onResume() {
        super.onResume()

        // Only start up if Google Play Services is available
        if (checkGooglePlayServices()) {
            val startupManager = StartupManager(this)
            startupManager.startStartupFlow(selectOpenHome = false)
        }
    }
}
