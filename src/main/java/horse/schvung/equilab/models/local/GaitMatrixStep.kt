/*
 * Mutable record of one gait step: its number, gait code, timestamp, duration, speed and an
 * optional float array.
 */
package horse.schvung.equilab.models.local

data class GaitMatrixStep(
    var stepNr: Int = 0,
    var gait: Int = 0,
    var timestamp: Float = 0f,
    var duration: Float = 0f,
    var speed: Float = 0f,
    var fixedArray: FloatArray? = null
)
