// Stand-in for TensorFlow Lite Support's FileUtil (its library comes with the native TFLite one, which
// can't run here): maps a model asset read-only.
package org.tensorflow.lite.support.common

import android.content.Context
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object FileUtil {
    @JvmStatic fun loadMappedFile(context: Context, filePath: String): MappedByteBuffer =
        context.assets.openFd(filePath).use { fd ->
            FileInputStream(fd.fileDescriptor).channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
        }
}
