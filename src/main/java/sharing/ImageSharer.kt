package sharing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

/**
 * Shares a training image through the send intent, straight to Facebook or Instagram when their
 * app is installed. Each share is tracked as TrainingShared with the given params and the target.
 */
class ImageSharer(private val activity: Activity) {

    fun canShareToFacebook(): Boolean = isInstalled(FACEBOOK)

    fun canShareToInstagram(): Boolean = isInstalled(INSTAGRAM)

    fun shareToFacebook(uri: Uri, params: MutableMap<String, Any?>) {
        share(uri, params, FACEBOOK, null)
    }

    fun shareToInstagram(uri: Uri, params: MutableMap<String, Any?>) {
        share(uri, params, INSTAGRAM, null)
    }

    /**
     * Lets the user pick the app; message goes with the image as its text.
     */
    fun shareWithMessage(uri: Uri, params: MutableMap<String, Any?>, message: String) {
        share(uri, params, null, message)
    }

    private fun isInstalled(packageName: String): Boolean {
        return activity.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    private fun share(uri: Uri, params: MutableMap<String, Any?>, packageName: String?, message: String?) {
        params["platform"] = packageName ?: "other"
        SegmentAnalyticsEvent.TrainingShared.trackEvent(params)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            message?.let { putExtra(Intent.EXTRA_TEXT, it) }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            packageName?.let { setPackage(it) }
        }
        activity.startActivity(if (packageName == null) Intent.createChooser(intent, null) else intent)
    }

    companion object {
        const val FACEBOOK = "com.facebook.katana"
        const val INSTAGRAM = "com.instagram.android"
    }
}
