/*
 * Checks how DirectionAnalyzer and TurnDetector turn fixes and gait strides into turning.
 * Synthetic circles of fixes, paired with strides of one gait, must add turning to that gait, to
 * the right when clockwise and to the left otherwise. Slow fixes, standing strides or widely
 * spaced fixes must add none. A straight line reads FORWARD in its middle and START near its ends.
 */
package direction

import elrelio.Gait
import location.stride.LocationCustom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import training.GaitSegment
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class TurnAnalysisTest {
    /** One fix a second on a circle of 36 fixes, clockwise (north, then east) or not. */
    private fun circle(clockwise: Boolean, fixes: Int = 72) = List(fixes) {
        // With it / 36 one lap takes 36 fixes, so the default 72 fixes ride two laps; the sign
        // sets the direction.
        val a = 2 * PI * it / 36 * if (clockwise) 1 else -1
        // The arguments are accuracy, speed, latitude, longitude, time and altitude. At a = 0 the
        // fix is north of the centre, and growing a adds longitude, so the clockwise path heads
        // east.
        LocationCustom(4f, 3f, 57.0 + 0.001 * cos(a), 12.0 + 0.001 * sin(a), it.toDouble(), 10.0)
    }

    /**
     * Two 0.5 s strides per second, each starting at it × 0.5 s, with the gait given by its
     * ordinal.
     */
    private fun strides(gait: Gait, seconds: Int) = List(seconds * 2) { GaitSegment(0.5, it * 0.5, gait.ordinal) }

    @Test fun aClockwiseRideIsTimeTurningRightAtItsGait() {
        val summary = DirectionAnalyzer(listOf(circle(true)), listOf(strides(Gait.TROT, 72))).summary
        // A bound, not an exact value, since the turning summed along two laps is not asserted to
        // the digit.
        assertTrue(summary.totalTurns.right > 50)
        assertEquals(0.0, summary.totalTurns.left, 0.0)
        assertEquals(summary.totalTurns.right, summary.gaitTurns[Gait.TROT]!!.right, 0.0)
        assertEquals(0.0, summary.gaitTurns[Gait.WALK]!!.right, 0.0)
    }

    @Test fun anAnticlockwiseRideTurnsLeft() {
        val summary = DirectionAnalyzer(listOf(circle(false)), listOf(strides(Gait.CANTER, 72))).summary
        assertTrue(summary.gaitTurns[Gait.CANTER]!!.left > 50)
        assertEquals(0.0, summary.totalTurns.right, 0.0)
    }

    @Test fun standingStillSlowFixesAndGapsCountNoTurn() {
        // The same circle with speed 0.5 instead of 3.
        val slow = circle(true).map { LocationCustom(it.accuracy, 0.5f, it.latitude, it.longitude, it.time, it.altitude) }
        assertEquals(0.0, DirectionAnalyzer(listOf(slow), listOf(strides(Gait.WALK, 72))).summary.totalTurns.right, 0.0)
        val standing = DirectionAnalyzer(listOf(circle(true)), listOf(strides(Gait.STAND, 72))).summary
        assertEquals(0.0, standing.totalTurns.right, 0.0)
        // Multiplying time by 10 spaces the fixes 10 s apart, and the detector then reports
        // UNKNOWN.
        val gappy = circle(true).map { LocationCustom(it.accuracy, it.speed, it.latitude, it.longitude, it.time * 10, it.altitude) }
        assertEquals(Direction.UNKNOWN, TurnDetector(gappy).turnAt(20))
    }

    @Test fun aStraightLineIsForwardAndTheEndsAreStart() {
        val line = List(20) { LocationCustom(4f, 3f, 57.0 + 0.0001 * it, 12.0, it.toDouble(), 10.0) }
        val detector = TurnDetector(line)
        assertEquals(Direction.FORWARD, detector.turnAt(10))
        // Fixes 4 and 16 lie near the ends of the 20-fix line, and both read START.
        assertEquals(Direction.START, detector.turnAt(4))
        assertEquals(Direction.START, detector.turnAt(16))
    }
}
