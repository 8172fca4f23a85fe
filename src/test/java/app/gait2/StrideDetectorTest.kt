package app.gait2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class StrideDetectorTest {
    /** 100 samples a second of a vertical acceleration rising and falling [hz] times a second. */
    private fun detect(hz: Double, seconds: Int, circularBuffers: Boolean): List<Peak> {
        val peaks = mutableListOf<Peak>()
        val detector = StrideDetector(circularBuffers)
        for (i in 0 until seconds * 100) {
            val t = i / 100.0
            detector.addSample(t, sin(2 * PI * hz * t), peaks)
        }
        return peaks
    }

    @Test fun aSteadyRhythmGivesAlternatingStridesAtItsFrequency() {
        val peaks = detect(1.5, 30, circularBuffers = true)
        val minima = peaks.filter { it.sign == -1 }
        // about 1.5 strides a second over the ~27 s that leave the window
        assertTrue(minima.size in 36..42)
        // each minimum is followed by a zero crossing, then a maximum
        val signs = peaks.map { it.sign }.dropWhile { it != -1 }.take(4)
        assertEquals(listOf(-1, 0, 1, 0), signs)
        // the time between minima is the stride time, and the spectrum's strongest line its frequency
        val times = minima.map { it.time }
        assertEquals(1 / 1.5, (times.last() - times.first()) / (times.size - 1), 0.01)
        assertEquals(1.5, minima.last().fftFreq1, 0.2)
    }

    @Test fun bothHistoryKindsDetectTheSameStrides() {
        assertEquals(detect(2.0, 12, true).map { it.time }, detect(2.0, 12, false).map { it.time })
    }

    @Test fun aFlatSignalHasNoStrides() {
        val peaks = mutableListOf<Peak>()
        val detector = StrideDetector(true)
        for (i in 0 until 1000) detector.addSample(i / 100.0, 0.01, peaks)
        assertEquals(0, peaks.size)
    }
}
