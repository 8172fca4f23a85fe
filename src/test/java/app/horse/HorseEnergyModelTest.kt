/*
 * Tests the energy figures of HorseEnergyModel. It covers the work energy added from a list of
 * training points, the maintenance rate chosen by the constructor's flags and age, and the daily
 * need adjusted by the last week's trainings. The helpers build a ride of one point per second at
 * a constant speed, and a Training dated a number of days back.
 */
package app.horse

import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import training.Training
import training.TrainingPoint
import java.util.Date
import kotlin.math.pow

class HorseEnergyModelTest {
    /**
     * Makes one point per second, with timestamps from 0 to seconds - 1, all at the same speed.
     * For example, ride(3.0, 300) spans five whole minutes.
     */
    private fun ride(speed: Double, seconds: Int) = List(seconds) { t ->
        TrainingPoint().apply { timestamp = t.toDouble(); this.speed = speed }
    }

    /**
     * Multiplying by the Long literal makes the product a Long, so each day is 86,400,000 ms
     * before now without Int overflow.
     */
    private fun daysAgo(days: Int, energy: Double) =
        Training(date = Timestamp(Date(System.currentTimeMillis() - days * 86_400_000L)), horseEnergyMj = energy)

    @Test fun aRideCostsEnergyByDistanceAndCarriedWeight() {
        val light = HorseEnergyModel(500.0, 60.0, 0.0, false, false, null)
        val heavy = HorseEnergyModel(1000.0, 120.0, 0.0, false, false, null)
        light.addTrainingPoints(ride(3.0, 300))
        heavy.addTrainingPoints(ride(3.0, 300))
        assertTrue(light.values.consumedEW > 0)
        // the energy of each finished minute is proportional to horse, rider and extra weight
        assertEquals(2 * light.values.consumedEW, heavy.values.consumedEW, 1e-12)
        // The summed feed must equal energyToFeed of the summed energy exactly, with zero
        // tolerance.
        assertEquals(light.energyToFeed(light.values.consumedEW), light.consumedFeed, 0.0)

        val faster = HorseEnergyModel(500.0, 60.0, 0.0, false, false, null)
        faster.addTrainingPoints(ride(6.0, 300))
        assertTrue(faster.values.consumedEW > light.values.consumedEW)
        val standing = HorseEnergyModel(500.0, 60.0, 0.0, false, false, null)
        standing.addTrainingPoints(ride(0.0, 300))
        // A speed of 0 must give exactly zero work energy.
        assertEquals(0.0, standing.values.consumedEW, 0.0)
        // the last minute counts too, also when it is the only one
        val short = HorseEnergyModel(500.0, 60.0, 0.0, false, false, null)
        short.addTrainingPoints(ride(3.0, 20))
        assertTrue(short.values.consumedEW > 0)
    }

    @Test fun theDailyNeedFollowsAgeSexLactationAndTheLastWeeksWork() {
        val mare = HorseEnergyModel(600.0, null, null, false, false, null)
        mare.recalculateValues()
        // With no age and both flags false, the rate is 0.0411 per kg^0.75. For 600 kg, 600^0.75 ≈
        // 121.2, so the daily energy is about 4.98.
        assertEquals(0.0411 * 600.0.pow(0.75), mare.values.dailyEnergy, 1e-9)
        assertEquals(mare.energyToFeed(mare.values.dailyEnergy), mare.values.dailyFeed, 1e-9)
        // Each of the two flags, and a given age, selects its own rate. The fourth argument true
        // gives 0.0390, the fifth true gives 0.0453, age 3 gives 0.0495 and age 20 gives 0.0443.
        assertEquals(0.0390, HorseEnergyModel(600.0, null, null, true, false, null).maintenanceRate, 0.0)
        assertEquals(0.0453, HorseEnergyModel(600.0, null, null, false, true, null).maintenanceRate, 0.0)
        assertEquals(0.0495, HorseEnergyModel(600.0, null, null, false, false, 3).maintenanceRate, 0.0)
        assertEquals(0.0443, HorseEnergyModel(600.0, null, null, false, false, 20).maintenanceRate, 0.0)

        // only the past week's trainings count, as a daily average, and they mark the horse as worked
        mare.updateDailyEnergy(arrayListOf(daysAgo(2, 10.0), daysAgo(5, 4.0), daysAgo(10, 70.0)))
        // Only the trainings from 2 and 5 days ago fall in the week, so the feed is (10 + 4) / 7 =
        // 2.0 per day. The 70.0 from 10 days ago is left out.
        assertEquals(2.0, mare.values.feed, 1e-9)
        // Recent work raises the rate by 0.0021 over the base 0.0411.
        assertEquals(0.0411 + 0.0021, mare.maintenanceRate, 1e-12)
    }
}
