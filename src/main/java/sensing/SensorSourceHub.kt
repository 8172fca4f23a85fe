package sensing

import sources.DeviceMotionSource

/**
 * Holds the source that the motion samples of a training come from.
 */
object SensorSourceHub {
    private var source: DeviceMotionSource? = null

    fun setSource(source: DeviceMotionSource) {
        this.source = source
    }
}
