/*
 * Returns samples unchanged until the buffer holds 500. After that it subtracts the buffer average
 * from a sample whenever that average's magnitude exceeds 2. The warning message is returned with
 * the first such correction only.
 */
package app.gait2

import kotlin.math.abs

class RunningSumFilter(useAlternate: Boolean = false) {

    private val buffer: SampleBuffer = if (useAlternate) {
        BufferFactory.createAlternate()
    } else {
        BufferFactory.createDefault()
    }

    private val capacity = 500

    var runningSum: Float? = null

    var normalizationWarned = false

    fun addSample(sample: Float): Pair<Float, String?> {
        var runningSample = sample
        if (buffer.getSize() < this.capacity) {
            this.buffer.add(runningSample)
            return Pair(runningSample, null)
        } else {
            this.buffer.add(runningSample)

            // Once the buffer is full the sum is kept incrementally
            val sum = this.runningSum?.let { it + runningSample } ?: this.buffer.sum()
            val avg = sum / buffer.getSize()

            val areValuesHigh = abs(avg) > 2

            if (areValuesHigh) {
                runningSample -= avg
            }

            // Keeping the sum minus buffer.oldest() lets the next call add one sample instead of
            // summing the whole buffer again; buffer.sum() runs only on the first full call.
            this.runningSum = sum - this.buffer.oldest()

            return if (areValuesHigh && !this.normalizationWarned) {
                this.normalizationWarned = true
                Pair(runningSample, "Acc values needed normalization")
            } else {
                Pair(runningSample, null)
            }
        }
    }
}
