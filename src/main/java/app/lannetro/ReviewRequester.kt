/*
 * Shows the Play in-app review prompt. It first suspends until review info is available, then
 * launches the review flow and calls the caller's callback exactly once, whether the flow
 * succeeds, fails or never starts. Failures are reported to CrashReporter.
 */
package app.lannetro

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ReviewRequester(private val activity: Activity) {
    private val reviewManager = ReviewManagerFactory.create(activity)

    /**
     * Bridges the Play task to a suspend call; a failure resumes with null instead of throwing, so
     * launchReviewFlow only has to check for null.
     */
    private suspend fun awaitReviewInfo(): ReviewInfo? = suspendCoroutine { cont ->
        reviewManager.requestReviewFlow()
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener {
                CrashReporter.report(Throwable("Failed to request review info", it))
                cont.resume(null)
            }
    }

    fun launchReviewFlow(callback: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val reviewInfo = awaitReviewInfo()
            reviewInfo?.let {
                reviewManager.launchReviewFlow(activity, it).addOnSuccessListener { callback() }
                    .addOnFailureListener {
                        // The callback runs before the failure is reported, so the caller
                        // continues even when the flow fails.
                        callback()
                        CrashReporter.report(Throwable("Failed to start review flow", it))
                    }
            } ?: run {
                // Reached when the review info request failed.
                callback()
            }
        }
    }
}
