package app.gait2

/**
 * Buffer of float samples that keeps every sample until oldest() takes the oldest one out.
 */
interface SampleBuffer {
    fun getSize(): Int

    fun add(sample: Float)

    fun sum(): Float

    /**
     * Removes the oldest sample and returns it.
     */
    fun oldest(): Float
}
