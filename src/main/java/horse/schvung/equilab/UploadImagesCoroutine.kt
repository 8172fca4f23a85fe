/*
 * Uploads images given as path strings in a React array and settles the promise with the resulting
 * URIs. uploadImages suspends until ImageUploadTask, started on the IO dispatcher, resumes the
 * continuation, then copies each URI as a string into a bridge array.
 */
package horse.schvung.equilab

import android.app.Activity
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import equilab.app.core.ImageUploadTask
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadImagesCoroutine(
    private val activity: Activity,
    private val name: String,
    private val images: ReadableArray,
    private val promise: Promise,
) {
    suspend fun uploadImages() {
        try {
            // If ImageUploadTask never resumes the continuation, uploadImages stays suspended and
            // the promise is never settled.
            val uris = suspendCoroutine<List<Uri>> { c ->
                val paths = images.toArrayList().map { it as String }
                // The upload runs on the IO dispatcher and resumes the continuation with the uploaded URIs
                CoroutineScope(Dispatchers.IO).launch {
                    ImageUploadTask(
                        c,
                        paths,
                        activity,
                        name
                    ).execute()
                }
            }
            val uriStrings = Arguments.createArray()
            uris.forEach {
                uriStrings.pushString(it.toString())
            }
            promise.resolve(uriStrings)
        } catch (e: Exception) {
            promise.reject(Throwable("Unable to upload Images"))
        }
    }

}
