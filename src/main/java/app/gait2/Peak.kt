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
    var fftgait: Int = 0,
    /** 1st most significant FFT amplitude **/
    var fftamp1: Double = 0.0,
    /** 1st most significant FFT frequency **/
    var fftfreq1: Double = 0.0,
    /** 2nd most significant FFT amplitude **/
    var fftamp2: Double = 0.0,
    /** 2nd most significant FFT frequency **/
    var fftfreq2: Double = 0.0,
    /** 3rd most significant FFT amplitude **/
    var fftamp3: Double = 0.0,
    /** 3rd most significant FFT frequency **/
    var fftfreq3: Double = 0.0,
    var minAccDer: Double = 0.0,
    var maxAccDer: Double = 0.0,
    var minAccInt: Double = 0.0,
    var maxAccInt: Double = 0.0,
    var maxRawAmp: Double = 0.0,
    var minRawAmp: Double = 0.0
)
