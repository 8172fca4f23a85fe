/*
 * Holds mutable left and right turn amounts as doubles, as a total plus four numbered pairs, all
 * starting at zero.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded output uses the serial name below rather than this package and class name, so moving or
 * renaming the class leaves it unchanged.
 */
@Serializable
@SerialName("com.example.shared_library.models.Turns")
data class Turns(
    var leftTotal: Double = 0.0,
    var rightTotal: Double = 0.0,

    var left5: Double = 0.0,
    var right5: Double = 0.0,

    var left10: Double = 0.0,
    var right10: Double = 0.0,

    var left15: Double = 0.0,
    var right15: Double = 0.0,

    var left25: Double = 0.0,
    var right25: Double = 0.0,
)
