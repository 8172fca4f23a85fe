// Stand-in for androidx.activity's photo-picker contract (ActivityResultContracts.PickVisualMedia, new in
// activity 1.7, whose core is newer than Debian's aapt reads; the build has activity 1.2.4): asks the
// system's photo picker, or the document chooser before Android 13, for one image or video and hands
// back its uri.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
    sealed class VisualMediaType(val mimeType: String)
    object ImageOnly : VisualMediaType("image/*")
    object VideoOnly : VisualMediaType("video/*")

    override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
        Intent(if (isPhotoPickerAvailable()) MediaStore.ACTION_PICK_IMAGES else Intent.ACTION_OPEN_DOCUMENT)
            .setType(input.mediaType.mimeType)

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null

    companion object {
        @JvmStatic
        fun isPhotoPickerAvailable(): Boolean = Build.VERSION.SDK_INT >= 33
    }
}
