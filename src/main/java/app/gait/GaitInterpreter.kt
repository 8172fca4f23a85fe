/*
 * Runs a TensorFlow Lite feed-forward gait model loaded from an app asset named by the config.
 * Callers normalize flattened feature rows with the config's mean and standard deviation lists,
 * then call predict. predict derives the batch size, resizes the model input and flattens the
 * per-row scores into one array.
 */
package app.gait

import android.content.Context
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

class GaitInterpreter(val config: GaitModelConfig) {

    val interpreter = Interpreter(loadModel(config.context))


    fun predict(memory: FloatArray): FloatArray {
        // One row holds featureCount × sampleCount floats, e.g. 21 × 20 = 420, so 840 floats give
        // a batch of 2; fewer than 420 give an empty result.
        val batchSize = memory.size / (config.featureCount * config.sampleCount)
        if (batchSize <= 0) return FloatArray(0)
        return runInference(memory, batchSize, FloatArray(config.outputSize * batchSize))
    }

    fun loadModel(context: Context): MappedByteBuffer {
        val fileDescriptor = context.assets.openFd(config.modelFileName)
        // Both the descriptor and the stream are closed after mapping; a mapped buffer stays valid
        // after its channel is closed.
        fileDescriptor.use {
            val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
            inputStream.use {
                val fileChannel = inputStream.channel
                val startOffset = fileDescriptor.startOffset
                val declaredLength = fileDescriptor.declaredLength
                return fileChannel
                    .map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
            }
        }
    }

    fun normalize(values: FloatArray): FloatArray {
        val mean = config.meanValues ?: listOf()
        val std = config.stdValues ?: listOf()
        // Statistics are indexed modulo inputSize, so every row reuses the same per-position mean
        // and deviation.
        return FloatArray(values.size) { (values[it] - mean[it % config.inputSize]) / std[it % config.inputSize] }
    }

    fun runInference(input: FloatArray, batchSize: Int, output: FloatArray): FloatArray {
        // Input is resized on every call so the model's first dimension matches this batch.
        interpreter.resizeInput(0, intArrayOf(batchSize, config.inputSize))
        val ff = Array(batchSize) { FloatArray(config.outputSize) { 0.0f } }
        interpreter.run(input, ff)
        var offset = 0
        for (row in 0 until batchSize) {
            // Row r's scores land at offset r × outputSize, e.g. row 2 starts at 26.
            ff[row].copyInto(output, offset)
            offset += ff[row].size
        }
        return output
    }


}
