/*
 * Turns the compressor's events into one callback that gets the preset output file on success and
 * null on cancellation or failure, ignoring progress and start.
 */
package horse.schvung.equilab.network.trainings

import java.io.File
import videocompressor.CompressionListener

/**
 * Handle video compression callbacks
 */
class CompressVideoListener : CompressionListener {
    /**
     * Assign both properties before compression ends, because reading an unset lateinit property
     * throws.
     */
    lateinit var callback: (File?) -> Unit
    lateinit var outputFile: File

    override fun onProgress(index: Int, percent: Float) {
    }

    override fun onCancelled(index: Int) {
        callback(null)
    }

    override fun onStart(index: Int) {
    }

    override fun onSuccess(index: Int, size: Long, path: String?) {
        callback(outputFile)
    }

    override fun onFailure(index: Int, failureMessage: String) {
        callback(null)
    }
}
