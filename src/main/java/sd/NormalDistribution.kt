package sd

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Normal distribution with the given mean and standard deviation; density(x) is its density at x.
 */
class NormalDistribution(private val mean: Double, private val deviation: Double) {
    fun density(x: Double): Double =
        exp(-(x - mean) * (x - mean) / (2 * deviation * deviation)) / (deviation * sqrt(2 * PI))
}
