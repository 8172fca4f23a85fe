/*
 * Holds per-stride timing, acceleration and speed measures and flattens them into a fixed-order
 * FloatArray with one derived value appended.
 */
package location.stride

data class DetailedStride(
    //time info
    var endtime: Double = 0.0,
    var steptime: Double = 0.0,

    //Acceleration info
    var maxAmp: Double = 0.0,
    var minAmp: Double = 0.0,
    var amp: Double = 0.0,
    var meanAmp: Double = 0.0,
    var fftAmp1: Double = 0.0,
    var fftFreq1: Double = 0.0,
    var fftAmp2: Double = 0.0,
    var fftFreq2: Double = 0.0,
    var fftAmp3: Double = 0.0,
    var fftFreq3: Double = 0.0,
    var numOfPeaks: Double = 0.0,
    var minAccDer: Double = 0.0,
    var maxAccDer: Double = 0.0,
    var minAccInt: Double = 0.0,
    var maxAccInt: Double = 0.0,

    //Speed info
    var speed: Double = 0.0,
    var gait: Int = 0,
    var maxRawAmp: Double = 0.0,
    var minRawAmp: Double = 0.0
) {
    /**
     * Returns 20 values in this order, which differs from declaration order. endtime and gait are
     * left out, and each Double is narrowed to Float, so any reader of a given index depends on
     * this list.
     */
    fun toFloatArray(): FloatArray {
        return floatArrayOf(
            (steptime).toFloat(),
            speed.toFloat(),
            numOfPeaks.toFloat(),
            amp.toFloat(),
            maxAmp.toFloat(),
            meanAmp.toFloat(),
            minAmp.toFloat(),
            maxAccDer.toFloat(),
            minAccDer.toFloat(),
            maxAccInt.toFloat(),
            minAccInt.toFloat(),
            fftFreq1.toFloat(),
            fftAmp1.toFloat(),
            fftFreq2.toFloat(),
            fftAmp2.toFloat(),
            fftFreq3.toFloat(),
            fftAmp3.toFloat(),
            minRawAmp.toFloat(),
            maxRawAmp.toFloat(),
            getRawAmpHalfRange().toFloat()
        )
    }

    /**
     * Half the spread of the raw amplitude; for example, maxRawAmp 3.0 and minRawAmp -1.0 give
     * 2.0.
     */
    fun getRawAmpHalfRange(): Double = (maxRawAmp - minRawAmp)/2

}
