/*
 * Performs an in-place radix-2 Fourier transform on separate real and imaginary arrays whose
 * length is the power-of-two size given at construction. The twiddle tables are computed once in
 * init. dominantFrequencies passes 512 real samples through transform and reports the three
 * strongest bins from 1 to 255 as frequency and magnitude pairs.
 */
package app.gait2

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Radix-2 FFT with precomputed cosine and sine tables.
 */
internal class FastFourierTransform(private val size: Int) {
    private val log2Size: Int
    private val cosTable: DoubleArray
    private val sinTable: DoubleArray

    init {
        // Truncated base-2 logarithm; a size that is not a power of two fails the shift check,
        // e.g. 600 gives 9 and 1 shl 9 = 512.
        this.log2Size = (ln(size.toDouble()) / ln(2.0)).toInt()
        if (size != 1 shl this.log2Size) {
            throw RuntimeException("FFT length must be power of 2")
        } else {
            this.cosTable = DoubleArray(size / 2)
            this.sinTable = DoubleArray(size / 2)

            for (i in 0 until size / 2) {
                val x = i * -6.283185307179586
                cosTable[i] = cos(x / size)
                sinTable[i] = sin(x / size)
            }

        }
    }

    fun transform(x: DoubleArray, y: DoubleArray) {
        var j = 0
        val n2 = this.size / 2

        var i = 1
        // Bit-reversal reorder: j follows the reversed index of i by carrying from the top bit
        // down. Swapping only when i < j exchanges each pair once.
        while (i < this.size - 1) {
            var n1 = n2

            while (j >= n1) {
                j -= n1
                n1 /= 2
            }

            j += n1
            if (i < j) {
                var temp = x[i]
                x[i] = x[j]
                x[j] = temp
                temp = y[i]
                y[i] = y[j]
                y[j] = temp
            }

            ++i
        }

        i = 0

        var halfSize = 1
        while (i < this.log2Size) {
            val n1 = halfSize + halfSize
            var cosIter = 0

            for (j in 0 until halfSize) {
                val c = this.cosTable[cosIter]
                val s = this.sinTable[cosIter]
                // The twiddle stride is size/(2*halfSize); for size 8, stage 0 reads index 0,
                // stage 1 reads 0 and 2, and stage 2 reads 0 to 3.
                cosIter += 1 shl this.log2Size - i - 1

                for (k in j until this.size step n1) {
                    val l = k + halfSize
                    val xt = c * x[l] - s * y[l]
                    val yt = c * y[l] + s * x[l]
                    x[l] = x[k] - xt
                    y[l] = y[k] - yt
                    x[k] += xt
                    y[k] += yt
                }
            }

            ++i
            halfSize = n1
        }
    }

    fun dominantFrequencies(fftData: DoubleArray, samplesPerSecond: Double): DoubleArray {
        val topFreqs = DoubleArray(6)
        // fftData must hold at least 512 values; the copy leaves the caller's array unchanged, and
        // blank serves as the zeroed imaginary part.
        val yf = DoubleArray(512)
        val blank = DoubleArray(512)

        var i = 0
        while (i < 512) {
            yf[i] = fftData[i]
            blank[i] = 0.0
            ++i
        }

        this.transform(yf, blank)


        var max = 0.0
        var secondMax = 0.0
        var thirdMax = 0.0

        var maxIndex = 0
        var secondMaxIndex = 0
        var thirdMaxIndex = 0
        i = 1

        // Bin 0 is skipped; ties use >=, so a later bin of equal magnitude takes the lead and
        // pushes the others down.
        while (i < 256) {
            val power = sqrt(blank[i] * blank[i] + yf[i] * yf[i])
            if (power >= max) {
                thirdMax = secondMax
                thirdMaxIndex = secondMaxIndex
                secondMax = max
                secondMaxIndex = maxIndex
                max = power
                maxIndex = i
            } else if (power >= secondMax) {
                thirdMax = secondMax
                thirdMaxIndex = secondMaxIndex
                secondMax = power
                secondMaxIndex = i
            } else if (power >= thirdMax) {
                thirdMax = power
                thirdMaxIndex = i
            }

            ++i
        }

        // Computed as index / samplesPerSecond / 512; e.g. bin 10 at 50 gives 10/50/2/256 =
        // 0.000390625.
        topFreqs[0] = maxIndex / samplesPerSecond / 2 / 256
        topFreqs[1] = max
        topFreqs[2] = secondMaxIndex / samplesPerSecond / 2 / 256
        topFreqs[3] = secondMax
        topFreqs[4] = thirdMaxIndex / samplesPerSecond / 2 / 256
        topFreqs[5] = thirdMax
        return topFreqs
    }
}
