/*
 * Runnable that opens the image picker of a CalendarEditItem activity when read access to external
 * storage is not denied; otherwise it asks for that permission.
 */
package horse.schvung.equilab

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import horse.schvung.equilab.reactActivities.CalendarEditItem

class RequestStoragePermissionTask(private val activity: Activity) : Runnable {
    override fun run() {
        // The activity must be a CalendarEditItem, or the cast throws ClassCastException.
        if ((activity as CalendarEditItem).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // 17 is the request code for the storage permission
            activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                17
            )
        } else {
            activity.imagePicker.show()
        }
    }
}
