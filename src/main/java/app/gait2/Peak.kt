package app.gait2

/**
 * Data class to hold all data about a single peak.
 */
data class Peak(
    /** Sign of the peak **/
    var sign: Int = 0,
    /** Time of the peak **/
    var time: Double = 0.0,
    /** Amplitude of the peak **/
    var amp: Double = 0.0,
    /** FFT predicted gait **/
    var fftGait: Int = 0,
    /** 1st most significant FFT amplitude **/
    var fftAmp1: Double = 0.0,
    /** 1st most significant FFT frequency **/
    var fftFreq1: Double = 0.0,
    /** 2nd most significant FFT amplitude **/
    var fftAmp2: Double = 0.0,
    /** 2nd most significant FFT frequency **/
    var fftFreq2: Double = 0.0,
    /** 3rd most significant FFT amplitude **/
    var fftAmp3: Double = 0.0,
    /** 3rd most significant FFT frequency **/
    var fftFreq3: Double = 0.0,
    var minAccDer: Double = 0.0,
    var maxAccDer: Double = 0.0,
    var minAccInt: Double = 0.0,
    var maxAccInt: Double = 0.0,
    var maxRawAmp: Double = 0.0,
    var minRawAmp: Double = 0.0
)
