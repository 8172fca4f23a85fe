package app.gait2

import location.stride.DetailedStride

/**
 * circularBuffers selects CircularBuffer-backed histories; otherwise list-backed ones with the
 * same add and remove order are used.
 */
class StrideDetector(circularBuffers: Boolean) {

    private var previousSign = 0
    private var lastDirection = 0
    private var maxStride = 0.0
    private var minStride = 0.0
    private var maxPosition = 0.0
    private var minPosition = 0.0
    private var sampleCount = 0
    /**
     * Sized to match windowSize, because the whole 512-entry filteredHistory is passed to it.
     */
    private val fitter = FastFourierTransform(512)

    private val windowSize = 512
    private var lastStride: Peak = Peak()

    // IIR filter coefficients: numerator (b) and denominator (a)
    private val numeratorCoefficients = listOf<Double>(
        2.1396152E-5,1.0698076E-4,2.1396152E-4,2.1396152E-4,1.0698076E-4,2.1396152E-5
    )
    private val denominatorCoefficients = listOf(
         1.0,-4.18730005,7.06972275,-6.00995815,2.5704293,-0.44220918,
        )
    private val state = DoubleArray(6)
    private val filteredHistory: DoubleDeque
    private val derivedHistory: DoubleDeque
    private val xHistory: DoubleDeque
    private val yHistory: DoubleDeque
    private val timeHistory: DoubleDeque
    private val valueHistory: DoubleDeque

    init {
        // The windowSize histories start filled with zeros, so removeOldest followed by add keeps
        // them at exactly 512 entries from the first sample. xHistory and yHistory likewise stay
        // at four.
        if (circularBuffers) {
            filteredHistory = BufferFactory.createBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST, windowSize, 0.0)
            derivedHistory = BufferFactory.createBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST, windowSize, 0.0)
            xHistory = BufferFactory.createBuffer(CircularBuffer.OverflowPolicy.ADD_FIRST_DROP_LAST, 4, 0.0)
            yHistory = BufferFactory.createBuffer(CircularBuffer.OverflowPolicy.ADD_FIRST_DROP_LAST, 4, 0.0)
            timeHistory = BufferFactory.createBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST)
            valueHistory = BufferFactory.createBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST)
        } else {
            filteredHistory = BufferFactory.createListBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST, windowSize, 0.0)
            derivedHistory = BufferFactory.createListBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST, windowSize, 0.0)
            xHistory = BufferFactory.createListBuffer(CircularBuffer.OverflowPolicy.ADD_FIRST_DROP_LAST, 4, 0.0)
            yHistory = BufferFactory.createListBuffer(CircularBuffer.OverflowPolicy.ADD_FIRST_DROP_LAST, 4, 0.0)
            timeHistory = BufferFactory.createListBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST)
            valueHistory = BufferFactory.createListBuffer(CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST)
        }
    }

    /**
     * Calls on one instance are serialised because every call changes the filter state and
     * histories. peakList must be the same list on every call, since a later extremum can
     * overwrite its last entry.
     */
    @Synchronized
    fun addSample(z: Double, t: Double, peakList: MutableList<Peak>) {
            // The filter state advances on every sample, including the first 12, which never enter
            // filteredHistory.
            val filteredY = filter(t)

            timeHistory.add(t)
            valueHistory.add(z)

            if (timeHistory.size > 12) {
                filteredHistory.removeOldest()
                filteredHistory.add(filteredY)

                // evaluate the sample in the middle of the window once enough samples are buffered
                if (timeHistory.size > windowSize / 2 + 12) {
                    // timeHistory holds 269 entries here, so index 256 is the sample 12 behind the
                    // newest. In the 512-entry filteredHistory the same index is the centre.
                    updateStrides(
                        timeHistory.get(windowSize / 2 - 0)!!,
                        filteredHistory.get(windowSize / 2 - 0)!!,
                        valueHistory.get(windowSize / 2 - 0)!!,
                        peakList
                    )
                    // Dropping one entry per evaluated sample holds timeHistory and valueHistory
                    // at 268 between calls.
                    timeHistory.removeOldest()
                    valueHistory.removeOldest()
                }
            }
    }

    private fun updateStrides(t: Double, x: Double, y: Double, detectedStrides: MutableList<Peak>) {
        var peak = Peak()
        peak.maxRawAmp = maxPosition
        peak.minRawAmp = minPosition
        peak.fftGait = 9
        derivedHistory.removeOldest()
        // yHistory is newest-first, so first() is the previous y and this stores the change per
        // sample.
        derivedHistory.add(y - yHistory.first())

        // The first call only counts itself and leaves the histories at their zero fill.
        if (sampleCount != 0) {
            // xHistory is newest-first: first() is the previous x and last() is the entry four
            // places back.
            val direction = x - xHistory.first()!!
            // sign of the change in x
            val currentDirection = if (direction > 0) 1 else if (direction < 0) -1 else 0

            // sign of x, used to detect zero crossings
            val currentSign = if (x > 0) 1 else if (x < 0) -1 else 0
            // slope between the newest x and y samples
            val differential = (x - xHistory.last()!!) / (y - yHistory.last()!!)

            // set extremas
            if (differential > peak.maxAccDer!!) {
                peak.maxAccDer = differential
            } else if (differential < peak.minAccDer!!) {
                peak.minAccDer = differential
            }

            // Sum of the previous and current x.
            val dt = xHistory.first()!! + x
            if (dt > peak.maxAccInt!!) {
                peak.maxAccInt = dt
            } else if (dt < peak.minAccInt!!) {
                peak.minAccInt = dt
            }

            // maxPosition and minPosition persist across calls until resetStride, so each peak
            // carries the running range since the last recorded stride.
            if (t > maxPosition) {
                peak.maxRawAmp = t
                maxPosition = t
            } else if (t < minPosition) {
                peak.minRawAmp = t
                minPosition = t
            }

            // a direction flip occurs when the current direction is different from the last direction,
            // and we've established a current direction
            if (lastDirection != currentDirection && lastDirection != 0) {
                // lastDirection is the slope sign before the turn: 1 marks a maximum and -1 a
                // minimum.
                peak.sign = lastDirection
                peak.amp = xHistory.first()!!
                peak.time = yHistory.first()!!
                if (peak.sign == -1) {
                    // Only minima get spectral data. The results are read as three frequency and
                    // amplitude pairs, so the array must hold at least six values.
                    val fftResults = fitter.dominantFrequencies(filteredHistory.toDoubleArray(), derivedHistory.average()!!)
                    peak.fftGait = 9
                    peak.fftFreq1 = fftResults.get(0)
                    peak.fftAmp1 = fftResults.get(1)
                    peak.fftFreq2 = fftResults.get(2)
                    peak.fftAmp2 = fftResults.get(3)
                    peak.fftFreq3 = fftResults.get(4)
                    peak.fftAmp3 = fftResults.get(5)
                    maxStride = 0.0
                    minStride = 0.0
                }

                // strides have alternating signs, so any time we don't see that we need to check on the previous stride
                if (lastStride.sign == peak.sign) {
                    // Two extrema of one sign in a row keep only the deeper minimum or the higher
                    // maximum by overwriting the last list entry.
                    if (peak.amp!! < lastStride.amp!! && lastStride.sign == -1) {
                        detectedStrides[detectedStrides.size - 1] = peak.copy()
                        lastStride = peak.copy()
                        resetStride(peak)
                    }
                    if (lastStride.sign == 1 && peak.amp!! > lastStride.amp!!) {
                        detectedStrides[detectedStrides.size - 1] = peak.copy()
                        lastStride = peak.copy()
                        resetStride(peak)
                    }

                } else if (lastStride.sign != -peak.sign
                    && (lastDirection != 1 || peak.amp!! >= 0.05)
                    && (lastDirection != -1 || peak.amp!! <= -0.05)
                ) {
                    // Reached only when lastStride.sign is neither peak.sign nor its negation, and
                    // when a maximum is at least 0.05 or a minimum at most -0.05.
                    detectedStrides.add(peak.copy())
                    lastStride = peak.copy()
                    if (peak.amp!! > maxStride) {
                        maxStride = peak.amp!!
                        resetStride(peak)
                    } else if (peak.amp!! < minStride) {
                        minStride = peak.amp!!
                        resetStride(peak)
                    }
                }
            }

            // calculate a zero crossing by using lines to interpolate the value / time of the point
            val zeroCrossing = (currentSign > 0) && (previousSign < 0) || (currentSign < 0) && (previousSign > 0)
            val exactCrossing = currentSign == 0
            // Requiring a non-zero lastStride.sign records at most one crossing between extrema.
            if (lastStride.sign != 0 &&
                (zeroCrossing || exactCrossing)
            ) {
                var time = y
                if (zeroCrossing) {
                    // Solves the line through (previous y, previous x) and (y, x) for x = 0. For
                    // example, (10.0, -0.2) and (10.1, 0.3) give 10.1 - 0.3*0.1/0.5 = 10.04.
                    // Opposite signs keep the denominator non-zero.
                    time = (-x * (y - yHistory.first()!!)) / (x - xHistory.first()!!) + y // y = mx + b
                }
                peak.amp = 0.0
                peak.time = time
                peak.sign = 0
                detectedStrides.add(peak.copy())
                lastStride = peak.copy()
                resetStride(peak)
            }

            // update histories
            xHistory.add(x)
            // Adding before removing keeps four entries. These updates must come after all the
            // comparisons above, which read the previous sample.
            xHistory.removeOldest()
            yHistory.add(y)
            yHistory.removeOldest()
            previousSign = currentSign
            lastDirection = currentDirection
        }
        sampleCount++
    }

    // The session kept for the gait tracker: the extrema and crossings found in the samples, the
    // location speeds, and the strides built from them.
    private val changes = mutableListOf<Peak>()
    private val speeds = ArrayList<Pair<Double, Double>>()
    private val strideData = PreProcessedDataShared()
    private val featureBuilder = FeatureWindowBuilder()
    private var usedChanges = 0
    private var speedIndex = 0
    private var lastStrideEnd: Double? = null

    /** A sample at a time in seconds since the training started. */
    fun addSample(time: Float, value: Float) {
        addSample(time.toDouble(), value.toDouble(), changes)
    }

    /** The speed from a location at a time in seconds since the training started; -1 when unknown. */
    @Synchronized
    fun addLocation(time: Double, speed: Double) {
        speeds.add(Pair(time, speed))
    }

    // The samples still in the window, and their times: addSample keeps the values in timeHistory
    // and the times in valueHistory.
    @Synchronized
    fun getSamples(): List<Double> = timeHistory.toDoubleArray().toList()

    @Synchronized
    fun getTimestamps(): List<Double> = valueHistory.toDoubleArray().toList()

    fun getChanges(): List<Peak> = changes

    /** The strides built so far, as they are. */
    fun getStrideSnapshot(): PreProcessedDataShared = strideData

    /**
     * Adds the strides completed since the last call and their feature windows. A stride runs from
     * one minimum to the next and holds the extrema and crossings after the first. The newest entry
     * is left for later, as the next extremum of the same sign may still replace it.
     */
    @Synchronized
    fun getStrideData(): PreProcessedDataShared {
        var strideStart = usedChanges
        while (usedChanges < changes.size - 1) {
            val peak = changes[usedChanges]
            usedChanges++
            if (peak.sign != -1) continue
            val stridePeaks = changes.subList(strideStart, usedChanges).toList()
            strideStart = usedChanges
            // The first minimum only opens the first stride
            val strideBegin = lastStrideEnd
            lastStrideEnd = peak.time
            if (strideBegin == null) continue
            // The speed is the last one known at the stride's end
            while (speedIndex < speeds.size && speeds[speedIndex].first <= peak.time) speedIndex++
            val amps = stridePeaks.map { it.amp }
            strideData.strides().add(
                DetailedStride(
                    endtime = peak.time,
                    steptime = peak.time - strideBegin,
                    maxAmp = amps.max(),
                    minAmp = amps.min(),
                    amp = amps.max() - amps.min(),
                    meanAmp = amps.average(),
                    fftAmp1 = peak.fftAmp1,
                    fftFreq1 = peak.fftFreq1,
                    fftAmp2 = peak.fftAmp2,
                    fftFreq2 = peak.fftFreq2,
                    fftAmp3 = peak.fftAmp3,
                    fftFreq3 = peak.fftFreq3,
                    numOfPeaks = stridePeaks.size.toDouble(),
                    minAccDer = stridePeaks.minOf { it.minAccDer },
                    maxAccDer = stridePeaks.maxOf { it.maxAccDer },
                    minAccInt = stridePeaks.minOf { it.minAccInt },
                    maxAccInt = stridePeaks.maxOf { it.maxAccInt },
                    speed = if (speedIndex > 0) speeds[speedIndex - 1].second else -1.0,
                    maxRawAmp = stridePeaks.maxOf { it.maxRawAmp },
                    minRawAmp = stridePeaks.minOf { it.minRawAmp }
                )
            )
        }
        usedChanges = strideStart
        featureBuilder.extractFeatures(strideData)
        return strideData
    }

    /**
     * One step of the IIR filter (transposed direct form II).
     */
    private fun filter(v: Double): Double {
        // The output is taken before the feedback loop, so state[0] holds the output when a[i]
        // times it is subtracted. The shift must come last. a[0] is treated as 1 and never read.
        for (i in 0..5) {
            state[i] += numeratorCoefficients[i] * v
        }
        val output = state[0]
        for (i in 1..5) {
            state[i] += -state[0] * denominatorCoefficients[i]
        }
        for (i in 0..4) {
            state[i] = state[i + 1]
        }
        state[5] = 0.0
        return output
    }

    /**
     * Clears the extrema on the working peak and the tracked range, so the next stride starts from
     * zero.
     */
    private fun resetStride(peak: Peak) {
        peak.minAccDer = 0.0
        peak.maxAccDer = 0.0
        peak.minAccInt = 0.0
        peak.maxAccInt = 0.0
        peak.minRawAmp = 0.0
        peak.maxRawAmp = 0.0
        minPosition = 0.0
        maxPosition = 0.0
    }
}
