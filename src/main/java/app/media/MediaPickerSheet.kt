package app.media

import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.PickVisualMedia
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.ImageUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import horse.schvung.equilab.R
import horse.schvung.equilab.R.id as ResourceIds
import java.io.File

/**
 * This is a picture picker that takes in an Activity(AppCompatActivity), and has 2 callbacks.
 * In a nutshell, this displays a 3-part selector that allows the user to either take a picture from
 * their camera, select a photo from their library, or select a video from their library. The video
 * selector option can be disabled by setting `allowVideo` to false (if disabled,
 * then only the camera and photo library options will appear).
 *
 * It should be noted that this is a BottomSheetDialogFragment that should contain a layout of type
 * R.layout.fragment_picture_bottom_sheet. Additionally, a picture taken with the camera is only
 * known by its file path; its Uri is obtained by `Uri.fromFile(file)`. This class bundles that
 * logic, so pictures and videos returned by ALL operations come as a path and a [Uri].
 *
 * @param activity Parent activity
 * @param allowVideo If true, this sheet allows a video to be returned from the picker
 *        (optional, defaults to false)
 * @param onMediaReturned This callback returns the path of the selected picture or video as
 *        well as its Uri. Note that for picture captures from the camera, the image that the user
 *        has captured is returned in this callback.
 *
 * @param onCancelled This callback is called if the selector sheet is dismissed without
 *        a photo/video being selected from disk or taken from the camera, or if none could be
 *        returned.
 */
class MediaPickerSheet(
        val activity: AppCompatActivity,
        private val allowVideo: Boolean = false,
        private val onCancelled: (() -> Unit)? = null,
        private val onMediaReturned: (String, Uri) -> Unit
) : BottomSheetDialogFragment() {

    // Permission launcher
    private val permissionLauncher =
            activity.registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                onPermissionResult(isGranted)
            }

    // Delegate for picture capture
    private val cameraCapture = CameraCapture(activity) { photoPath ->
        if (photoPath != null) {
            // A camera capture is known only by its file path, so the Uri is built from that file
            // to match the picker results.
            onMediaReturned(photoPath, Uri.fromFile(File(photoPath)))
        } else {
            onCancelled?.invoke()
        }
    }

    // Fallback content launcher for pictures and videos
    private val getContentLauncher =
            activity.registerForActivityResult(
                    ActivityResultContracts.GetContent()
            ) { uri ->
                onContentResult(uri)
            }

    /**
     * Used whenever the system photo picker is available. That path needs no storage permission.
     */
    private val pickVisualMediaLauncher = activity.registerForActivityResult(
            PickVisualMedia()
    ) { uri ->
        onPickMediaResult(uri)
    }

    // Shows the sheet once the storage permission is granted
    private fun onPermissionResult(isGranted: Boolean) {
        // Granted shows the sheet. After a denial, the settings dialog appears only when the
        // system will no longer show a rationale. Otherwise nothing is shown.
        if (isGranted) {
            show(activity.supportFragmentManager, "Picture and Video sheet")
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
        ) {
            AppUtils.showPermissionSettingsDialog(
                    activity,
                    activity.getString(R.string.permission_storage_denied_message)
            )
        }
    }

    /**
     * A null Uri means the user backed out. A Uri whose path cannot be resolved is reported and
     * also treated as cancelled, so onMediaReturned always gets both values.
     */
    private fun onContentResult(uri: Uri?) {
        if (uri != null) {
            val path = ImageUtils.getPathFromUri(activity, uri)
            if (path != null) {
                onMediaReturned(path, uri)
            } else {
                CrashReporter.recordNonFatal(Throwable("Could not get image/video path"))
                onCancelled?.invoke()
            }
        } else {
            onCancelled?.invoke()
        }
    }

    /**
     * Same rules as onContentResult, for photo picker results.
     */
    private fun onPickMediaResult(uri: Uri?) {
        if (uri != null) {
            val path = ImageUtils.getPathFromUri(activity, uri)
            if (path != null) {
                onMediaReturned(path, uri)
            } else {
                CrashReporter.recordNonFatal(Throwable("Could not get image/video path"))
                onCancelled?.invoke()
            }
        } else {
            onCancelled?.invoke()
        }
    }

    // Click listeners

    private fun onVideoClicked(view: View) {
        // Dismissed before launching so the sheet does not stay open behind the picker. dismiss()
        // does not trigger onCancel, so choosing an option never calls onCancelled here.
        dismiss()
        // Prefer the photo picker. Otherwise fall back to GetContent with a MIME filter.
        if (PickVisualMedia.isPhotoPickerAvailable()) {
            pickVisualMediaLauncher.launch(PickVisualMediaRequest(PickVisualMedia.VideoOnly))
        } else {
            getContentLauncher.launch("video/*")
        }

    }

    private fun onPhotoClicked(view: View) {
        dismiss()
        if (PickVisualMedia.isPhotoPickerAvailable()) {
            pickVisualMediaLauncher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
        } else {
            getContentLauncher.launch("image/*")
        }
    }

    private fun onCameraClicked(view: View) {
        dismiss()
        cameraCapture.launchCamera()
    }

    /**
     * Set by show() and cleared 500 ms later, so repeated taps within that window open only one
     * sheet.
     */
    private var recentlyShown = false
    private fun clearRecentlyShown() {
        recentlyShown = false
    }

    /**
     * Runs only when the user cancels the dialog, for example with back or a tap outside. It does
     * not run on the dismiss() calls made by the option handlers.
     */
    override fun onCancel(dialog: DialogInterface) {
        onCancelled?.invoke()
        super.onCancel(dialog)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater
                .inflate(R.layout.fragment_picture_bottom_sheet, container, false)
                .also {
                    // When video is not allowed, the video option is hidden. When it is allowed,
                    // the title is changed to mention videos.
                    if (!allowVideo) {
                        it.findViewById<View>(ResourceIds.video).visibility = View.GONE
                    } else {
                        it.findViewById<TextView>(ResourceIds.bottom_sheet_title).text =
                                getString(R.string.general_choose_photo_or_video)
                    }
                    bindClickListeners(it)
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {}

    private fun bindClickListeners(parent: View) {
        // The video listener is bound even when the row is GONE, and a GONE view receives no
        // clicks.
        parent.findViewById<View>(ResourceIds.video).setOnClickListener(this::onVideoClicked)
        parent.findViewById<View>(ResourceIds.picture).setOnClickListener(this::onPhotoClicked)
        parent.findViewById<View>(ResourceIds.camera).setOnClickListener(this::onCameraClicked)
    }

    /**
     * This shows the sheet that allows the user to pick between taking a picture from the
     * camera or library or selecting a video from library.
     *
     * Note that if the photo picker is unavailable and the user has denied the read-from-disk
     * permission for your app, this will fail and the user will be prompted to open your app's
     * permissions page.
     */
    fun showSheet() = show()

    fun show() {

        // Don't show again within 500 ms, avoids problem with clicks causing
        // multiple sheets
        if (recentlyShown) {
            return
        }
        recentlyShown = true
        // Posted on the main looper so the flag is cleared on the same thread that sets it.
        Handler(Looper.getMainLooper()).postDelayed(this::clearRecentlyShown, 500)

        // Without the photo picker, whether the sheet appears depends on onPermissionResult.
        if (PickVisualMedia.isPhotoPickerAvailable()) {
            show(activity.supportFragmentManager, "Picture and Video sheet")
        } else {
            // Without the photo picker, the storage permission is requested first
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
}
