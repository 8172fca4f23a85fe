package app.gait2

import location.stride.DetailedStride

/**
 * Strides detected so far and the feature windows built from them.
 */
class PreProcessedDataShared {
    private val strides = mutableListOf<DetailedStride>()
    private var features: List<Float> = emptyList()

    fun strides(): MutableList<DetailedStride> {
        return strides
    }

    fun features(): List<Float> {
        return features
    }

    fun setFeatures(features: List<Float>) {
        this.features = features
    }
}
