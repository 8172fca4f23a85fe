/*
 * Builds flat feature lists from windows of 21 strides centred on each stride. It resumes from
 * count, so each call with at least 11 strides sets only the windows completed since the previous
 * call.
 */
package app.gait2

import location.stride.DetailedStride

class FeatureWindowBuilder {
    private val windowSize = 10
    var count = 0
    fun extractFeatures(preProcessedDataShared: PreProcessedDataShared){
        // Not enough strides to build any feature window
        if (preProcessedDataShared.strides().size < 11) {
            preProcessedDataShared.setFeatures(emptyList())
            return
        }

        val featList = mutableListOf<Float>()

        // Need enough strides to fill the window
        for (i in this.count until preProcessedDataShared.strides().size - this.windowSize) {
            count++
            for (j in i - this.windowSize..i + this.windowSize) {
                val features = if (j < 0) {
                    // Fill with 0s
                    List(20) { 0f }
                } else {
                    (preProcessedDataShared.strides()[j] as DetailedStride).toFloatArray().toList()
                }
                featList.addAll(features)
            }
        }

        preProcessedDataShared.setFeatures(featList.toList())
    }
}
