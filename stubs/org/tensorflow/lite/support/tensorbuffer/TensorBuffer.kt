// Stand-in for TensorFlow Lite Support's TensorBuffer (its library comes with the native TFLite one, which
// can't run here): a float tensor's values in a direct buffer of native byte order.
package org.tensorflow.lite.support.tensorbuffer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType

class TensorBuffer private constructor(size: Int) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder())
    val floatArray get() = FloatArray(buffer.capacity() / 4) { buffer.getFloat(it * 4) }

    companion object {
        @JvmStatic fun createFixedSize(shape: IntArray, dataType: DataType) = TensorBuffer(shape.fold(1) { n, d -> n * d })
    }
}
