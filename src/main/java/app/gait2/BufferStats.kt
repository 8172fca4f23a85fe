package app.gait2

/**
 * Calculates the average of the buffer's values, or NaN when the buffer is empty.
 */
fun CircularBuffer.average(): Double {
    val thisSize = this.size()
    var sum = 0.0
    var count = 0
    var i = 0
    while (i < thisSize) {
        // Every element must be a non-null Number or the cast throws.
        val nth = this.getAt(i) as Number
        sum += nth.toDouble()
        ++count

        ++i
    }

    return if (count == 0) Double.NaN else sum / count.toDouble()
}

/**
 * Returns the sum of all values.
 */
fun CircularBuffer.sum(): Float {
    val thisSize = this.size()
    // An empty buffer sums to 0.
    var sum = 0F
    var i = 0
    while(i < thisSize) {
        val nth = this.getAt(i) as Number
        sum += nth.toFloat()

        ++i
    }

    return sum
}

fun CircularBuffer.toDoubleArray(): DoubleArray {
    val thisSize = this.size()
    val result = DoubleArray(thisSize) { index: Int -> (this.getAt(index) as Number).toDouble() }
    return result
}
