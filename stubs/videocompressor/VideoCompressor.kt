// Stand-in for the video compressor library (videocompressor, not served): it hands each video on uncompressed,
// copying it under its configured name into the shared storage folder, and reports start, progress and then
// success with the copy's size and path, failure, or cancellation to the listener on the main thread.
package videocompressor

import android.content.Context
import android.net.Uri
import android.os.Environment
import compressionconfig.Configuration
import compressionconfig.SharedStorageConfiguration
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface CompressionListener {
    fun onStart(index: Int)
    fun onSuccess(index: Int, size: Long, path: String?)
    fun onFailure(index: Int, failureMessage: String)
    fun onProgress(index: Int, percent: Float)
    fun onCancelled(index: Int)
}

object VideoCompressor {
    private var job: Job? = null

    @JvmStatic fun start(
        context: Context,
        uris: List<Uri>,
        isStreamable: Boolean = false,
        sharedStorageConfiguration: SharedStorageConfiguration,
        configureWith: Configuration,
        listener: CompressionListener
    ) {
        job = CoroutineScope(Dispatchers.IO).launch {
            uris.forEachIndexed { index, uri ->
                withContext(Dispatchers.Main) { listener.onStart(index) }
                try {
                    @Suppress("DEPRECATION")
                    val folder = Environment.getExternalStoragePublicDirectory(sharedStorageConfiguration.saveAt.directory)
                    folder.mkdirs()
                    val output = File(folder, configureWith.videoNames.getOrNull(index) ?: "video_$index.mp4")
                    val input = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("cannot open $uri")
                    input.use { i -> FileOutputStream(output).use { o ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val n = i.read(buffer)
                            if (n < 0) break
                            o.write(buffer, 0, n)
                        }
                    } }
                    withContext(Dispatchers.Main) {
                        // Progress is reported once, at 100, after the whole copy, whereas the
                        // library reports it step by step while it encodes.
                        listener.onProgress(index, 100f)
                        listener.onSuccess(index, output.length(), output.path)
                    }
                } catch (e: CancellationException) {
                    withContext(NonCancellable + Dispatchers.Main) { listener.onCancelled(index) }
                    throw e
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { listener.onFailure(index, e.message ?: e.toString()) }
                }
            }
        }
    }

    @JvmStatic fun cancel() {
        job?.cancel()
    }
}
