/*
 * Classifies gait with an LSTM TensorFlow Lite model over fixed-size windows of motion samples.
 * Samples accumulate until a window fills, then the window's values are classified and cleared.
 * Consecutive windows with the same gait extend one time segment. findSegmentGait maps a time back
 * to the segment covering it.
 */
package app.gait

import android.content.Context
import elrelio.Gait
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class LstmGaitClassifier(context: Context) {
    val segments = ArrayList<GaitSegment>()
    val samples = ArrayList<Pair<Float,Float>>()
    val modelBuffer: ByteBuffer = FileUtil.loadMappedFile(context, "lstm_model54.tflite")
    val interpreter = Interpreter(modelBuffer)
    val inputTensor = interpreter.getInputTensor(0)
    val outputTensor = interpreter.getOutputTensor(0)
    val inputBuffer = TensorBuffer.createFixedSize(inputTensor.shape(), inputTensor.dataType())
    val outputBuffer = TensorBuffer.createFixedSize(outputTensor.shape(), outputTensor.dataType())
    val inputSize = inputTensor.numElements()

    /**
     * Index of the largest score; throws on an empty array.
     */
    fun FloatArray.argmax(): Int = withIndex().maxByOrNull { it.value }!!.index

    /**
     * Linear scan returning the first segment whose inclusive time range holds the time, or null
     * if none does.
     */
    fun findSegmentGait(time: Double) : Gait? {
        for (s in segments) {
            if (time >= s.startTime && time <= s.endTime){
                return s.gait
            }
        }
        return null
    }

    fun addSample(time: Float, value: Float) {
        samples.add(Pair(time, value))
        // Windows do not overlap: all inputSize samples are dropped after each prediction.
        if (samples.size >= inputSize) {
            val gait = predictGait(samples)
            val last = segments.lastOrNull()?.gait ?: Gait.UNKNOWN
            // If the first window predicts UNKNOWN there is no segment to extend, so nothing is
            // recorded.
            if (last != gait) {
                // A new segment starts where the previous one ended, or at time 0 for the first
                // one.
                segments.add(GaitSegment(segments.lastOrNull()?.endTime ?: 0f, samples.last().first, gait))
            } else {
                segments.lastOrNull()?.let {
                    it.endTime = samples.last().first
                }
            }
            samples.clear()
        }
    }

    fun predictGait(list: List<Pair<Float, Float>>): Gait {
        // A fresh buffer is filled with sample values only; the sample times are not fed to the
        // model.
        val inputBuffer = FloatBuffer.allocate(inputSize)
        list.forEachIndexed { index, value ->
            inputBuffer.put(index, value.second)
        }
        interpreter.run(inputBuffer, outputBuffer.buffer)
        return Gait.fromIndex(outputBuffer.floatArray!!.argmax())
    }


    data class GaitSegment(val startTime: Float, var endTime: Float, val gait: Gait)


    companion object {

    }

}
