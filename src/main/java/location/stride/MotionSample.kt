package location.stride

/**
 * One motion reading: timestamp in seconds, the three axes and the processed value (the force's
 * magnitude) that the gait detection reads.
 */
data class MotionSample(
    val timestamp: Double,
    val x: Float,
    val y: Float,
    val z: Float,
    val value: Float
)
