/*
 * Unit tests of TrainingStats over a list of Trainings and a start and end date. The tests cover
 * the count, totals and gait time within the period, distance summed into weekly buckets keyed by
 * each week's first and last day, and the averages of performance ratings. ride builds a 30-minute
 * training with a given distance and walk time.
 */
package starttraining

import com.google.firebase.Timestamp
import elrelio.Gait
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import training.GaitData
import training.Training

@RunWith(RobolectricTestRunner::class)
class TrainingStatsTest {
    /**
     * driving marks the training with that single training-type key, and every ride lasts 1800 s.
     */
    private fun ride(day: DateTime, metres: Double, walkSeconds: Double = 0.0, driving: Boolean = false) = Training(
        date = Timestamp(day.toDate()), total = GaitData(time = 1800.0, distance = metres), walk = GaitData(time = walkSeconds),
        trainingTypes = if (driving) hashMapOf("-KgsjZPzi754NLdGfZ4y" to true) else hashMapOf())

    /** A month is charted week by week over all its weeks; rides outside it and driving's gaits are left out. */
    @Test
    fun aMonthIsSummedPerWeekAndDrivingHasNoGaits() {
        val start = DateTime(2026, 11, 1, 0, 0)
        val end = DateTime(2026, 11, 30, 23, 59)
        val stats = TrainingStats(listOf(
            ride(DateTime(2026, 11, 3, 10, 0), 1000.0, walkSeconds = 600.0),
            ride(DateTime(2026, 11, 4, 10, 0), 2000.0),
            ride(DateTime(2026, 11, 28, 10, 0), 4000.0, walkSeconds = 1200.0, driving = true),
            ride(DateTime(2026, 12, 2, 10, 0), 8000.0),
        ), start, end)

        // The 2 December ride lies after the end and drops out: 3 rides, 1000 + 2000 + 4000 = 7000
        // m, and 3 × 1800 s = 90 minutes.
        assertEquals(3, stats.count())
        assertEquals(7000.0, stats.totalDistance(), 1e-9)
        assertEquals(90.0, stats.totalDuration(), 1e-9)
        // Only the first ride's 600 s of walk counts, giving 10 minutes; the driving ride's 1200 s
        // is left out.
        assertEquals(10.0, stats.gaitDuration(Gait.WALK), 1e-9)
        val weeks = stats.distanceByPeriod("week")
        // 1 November 2026 is a Sunday, so the first week runs from Monday 26 October to that day.
        assertEquals("2026-10-26-2026-11-01", weeks.keys.first())
        // Six weeks: 3 and 4 November fall in the second (3000 m), 28 November in the fifth (4000
        // m), and the last week, 30 November to 6 December, has no ride inside the period.
        assertEquals(listOf(0.0, 3000.0, 0.0, 0.0, 4000.0, 0.0), weeks.values.toList())
    }

    /** Weeks start at midnight whatever the period's start time, and unrated rides don't count in the averages. */
    @Test
    fun weeksStartAtMidnightAndAveragesSkipUnratedRides() {
        val early = ride(DateTime(2026, 11, 2, 8, 0), 500.0).apply { horsePerformance = 3 }
        val stats = TrainingStats(listOf(early, ride(DateTime(2026, 11, 3, 8, 0), 0.0).apply { horsePerformance = 4 },
            ride(DateTime(2026, 11, 4, 8, 0), 0.0)), DateTime(2026, 11, 1, 12, 0), DateTime(2026, 11, 30, 23, 59))
        // All three rides, from 2 November on, land in some week: 500 + 0 + 0.
        assertEquals(500.0, stats.distanceByPeriod("week").values.sum(), 1e-9)
        // (3 + 4) / 2 = 3.5, since the third ride has no horsePerformance and is not averaged.
        assertEquals(3.5, stats.averageHorsePerformance(), 1e-9)
        // No ride has a rider rating, and the average then comes out as −1.
        assertEquals(-1.0, stats.averageRiderPerformance(), 0.0)
    }
}
