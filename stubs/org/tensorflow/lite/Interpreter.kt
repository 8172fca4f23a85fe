// Stand-in for TensorFlow Lite's Interpreter (the real one needs Android's native TFLite library, and the
// model assets are not in the tree): it takes the model buffer without reading it, keeps one float input and
// one float output tensor whose input shape follows resizeInput, and a run fills the outputs with zeros, as
// there is no model to run.
package org.tensorflow.lite

import java.nio.ByteBuffer

enum class DataType { FLOAT32 }

class Tensor internal constructor(private var shape: IntArray) {
    fun shape() = shape.copyOf()
    fun dataType() = DataType.FLOAT32
    fun numElements() = shape.fold(1) { n, d -> n * d }

    internal fun resize(dims: IntArray) { shape = dims.copyOf() }
}

class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer) {
    private val input = Tensor(intArrayOf(1, 1))
    private val output = Tensor(intArrayOf(1, 1))

    fun getInputTensor(index: Int) = listOf(input)[index]
    fun getOutputTensor(index: Int) = listOf(output)[index]
    fun resizeInput(index: Int, dims: IntArray) = getInputTensor(index).resize(dims)

    fun run(input: Any, output: Any) {
        when (output) {
            is ByteBuffer -> { output.clear(); while (output.remaining() >= 4) output.putFloat(0f); output.rewind() }
            is FloatArray -> output.fill(0f)
            is Array<*> -> output.forEach { if (it != null) run(input, it) }
        }
    }
}
