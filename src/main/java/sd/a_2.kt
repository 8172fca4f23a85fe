package sd

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Normal distribution with the given mean and standard deviation; a(x) is its density at x.
 */
class a_2(private val mean: Double, private val deviation: Double) {
    fun a(x: Double): Double =
        exp(-(x - mean) * (x - mean) / (2 * deviation * deviation)) / (deviation * sqrt(2 * PI))
}
