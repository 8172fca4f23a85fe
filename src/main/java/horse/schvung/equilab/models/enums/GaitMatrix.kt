/*
 * Declares twenty-two gait measure names as constants in a fixed order, each with an ordinal from
 * zero.
 */
package horse.schvung.equilab.models.enums

enum class GaitMatrix{
    gait,
    time,
    steptime,
    velocity,
    numOfPEaks,
    amp,
    maxAmp,
    maxAmpMean,
    minAmp,
    maxAccDer,
    minAccDer,
    maxAccInt,
    minAccInt,
    fftFreq1,
    fftNum1,
    fftFreq2,
    fftNum2,
    fftFreq3,
    fftNum3,
    unfiltAmpMin,
    unfiltAmpMax,
    UnfiltAmpMean
}
