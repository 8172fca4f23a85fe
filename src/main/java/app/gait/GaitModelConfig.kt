/*
 * Describes the gait model to load: feature and sample counts, output size, model asset name, and
 * the normalization statistics read from two CSV assets. The flag picks which model and statistics
 * files are used.
 */
package app.gait

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class GaitModelConfig(val context: Context, icelandic: Boolean) {

    var featureCount = 21
    var sampleCount = 20
    /**
     * Computed once at construction, 21 × 20 = 420; later changes to the counts do not update it.
     */
    var inputSize = featureCount * sampleCount
    val outputSize = 13
    val modelFileName: String
    var meanValues: List<Float>? = null
    var stdValues: List<Float>? = null

    init {
        val baseFileName =
            if (icelandic) {
                "feedForward_icelandic_50_2020-09-11"
            } else {
                "feedForward_common_50_2021-03-18"
            }
        modelFileName = "$baseFileName.tflite"
        try {
            meanValues = readCsvFloats("${baseFileName}_mean.csv")
            stdValues = readCsvFloats("${baseFileName}_std.csv")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    fun readCsvFloats(fileName: String): List<Float> {
        // Each line must parse as one float, or toFloat throws.
        return BufferedReader(InputStreamReader(context.assets.open(fileName))).readLines().map {
            it.toFloat()
        }
    }

}
