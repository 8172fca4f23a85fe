/*
 * Exposes an image upload to React Native JavaScript. uploadImages hands the folder and the image
 * strings from JavaScript to ImageUtils on an IO coroutine, together with the current activity. It
 * then settles the JavaScript promise, either with the returned URLs as a string array or with an
 * error.
 */
package horse.schvung.equilab.react

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.lannetro.AppUtils
import app.lannetro.ImageUtils

class ImageUploadModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "ImageUploadModule"
    @ReactMethod
    fun uploadImages(folder: String, images: ReadableArray, promise: Promise){
        val activity = context.currentActivity
        // With no foreground activity there is nothing to give ImageUtils, so the promise is
        // rejected at once with a Throwable that carries no message.
        if (activity == null) {
            promise.reject(Throwable())
            return
        }
        // The upload runs on a new IO-dispatcher scope, so the bridge call returns at once and the
        // promise is settled later from a background thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val downloadedUrls = ImageUtils.uploadImages(activity, null, folder, AppUtils.toStringList(images))
                val imagesToReturn = Arguments.createArray()
                for (url in downloadedUrls) {
                    imagesToReturn.pushString(url.toString())
                }
                promise.resolve(imagesToReturn)
            } catch (e: Exception) {
                // Any exception from the upload or the array building becomes this one generic
                // rejection, and the caught exception is not attached.
                promise.reject(Throwable("Unable to upload Images"))
            }
        }
    }
}
