/*
 * Tests the Fourier transform and the stride cleaner of the gait package with synthetic data. The
 * stride helper builds strides with a chosen gait, step time and symmetric amplitude. The cleaning
 * test places trots and a canter among walks at fixed indexes and numbers the end times so that
 * merges can be checked by time.
 */
package app.gait2

import elrelio.Gait
import location.stride.DetailedStride
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class StrideEngineTest {
    private fun stride(gait: Gait, steptime: Double, amp: Double = 1.0) = DetailedStride(
        steptime = steptime, amp = amp, maxAmp = amp, minAmp = -amp, gait = gait.ordinal
    )

    @Test fun fftFindsTheStrongestBinsOfTwoSines() {
        // Amplitudes 3 and 1 at bins 20 and 50 of 512 samples; a real sine of amplitude A over N
        // samples has a bin magnitude of A·N/2, hence 768 and 256.
        val signal = DoubleArray(512) { 3 * sin(2 * PI * 20 * it / 512) + sin(2 * PI * 50 * it / 512) }
        // The result alternates frequency and magnitude, strongest first; at sample rate 1.0, bin
        // k reads as k/512.
        val top = FastFourierTransform(512).dominantFrequencies(signal, 1.0)
        assertEquals(20.0 / 512, top[0], 1e-9)
        assertEquals(3 * 256.0, top[1], 1e-6)
        assertEquals(50.0 / 512, top[2], 1e-9)
        assertEquals(256.0, top[3], 1e-6)
    }

    @Test(expected = RuntimeException::class)
    fun fftRejectsALengthThatIsNoPowerOfTwo() {
        // 500 is not a power of two, so the constructor must throw.
        FastFourierTransform(500)
    }

    @Test fun shortRecordingsComeBackUnchanged() {
        val strides = List(14) { stride(Gait.TROT, 0.7) }
        // assertSame checks that 14 strides come back as the very same list, not a copy.
        assertSame(strides, StrideCleaner().filter(strides))
    }

    @Test fun cleaningStandsTheEndsMergesShortTrotsAndFillsLoneGaits() {
        val strides = List(30) { stride(Gait.WALK, 1.1) }.toMutableList()
        strides[12] = stride(Gait.TROT, 0.4)
        strides[13] = stride(Gait.TROT, 0.4)
        strides[14] = stride(Gait.TROT, 0.4)
        strides[20] = stride(Gait.CANTER, 0.6)
        // End times run from 1 to 30, so stride i ends at i+1; the trots at 12 and 13 merge into
        // one that ends at 14, the end of the later one.
        strides.forEachIndexed { i, s -> s.endtime = i + 1.0 }
        val cleaned = StrideCleaner().filter(strides)

        // Thirty strides minus the one taken in by the merge.
        assertEquals(29, cleaned.size)
        assertEquals(List(8) { Gait.STAND.ordinal }, cleaned.take(8).map { it.gait })
        assertEquals(List(8) { Gait.STAND.ordinal }, cleaned.takeLast(8).map { it.gait })
        // the first two short trots became one stride with their summed step time
        assertEquals(listOf(0.8, 0.4), cleaned.subList(12, 14).map { it.steptime })
        assertEquals(Gait.TROT.ordinal, cleaned[12].gait)
        assertEquals(14.0, cleaned[12].endtime, 0.0)
        // a lone canter between walks takes the walk
        assertEquals(Gait.WALK.ordinal, cleaned[19].gait)
    }
}
