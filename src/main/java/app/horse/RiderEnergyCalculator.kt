/*
 * Estimates rider energy from the time spent in each gait: totalEnergy walks the gait map, gets a
 * MET value per gait from getMetValue and sums what computeEnergy returns for each.
 */
package app.horse

import elrelio.Gait
import training.GaitData as GaitStats

class RiderEnergyCalculator(
        private val gaitDataValues: Map<Gait, GaitStats>,
        private var riderWeightKg: Double?) {

    init {

        "Print the rider weight: $riderWeightKg"
    }

    fun computeEnergy(duration: Double, met: Double): Double {
        //TODO: rethink this 70
        val riderWeight = if ((riderWeightKg ?: 70.0) < 1) 70.0 else (riderWeightKg ?: 70.0)
        // Hours times weight times MET: 1800 s of trot at 70 kg gives 0.5 × 70 × 6.9 = 241.5.
        val energy = duration / 3600 * riderWeight * met
        "Print the rider weight: $riderWeight"
        return energy
    }

    fun getMetValue(gait: Gait): Double {
        return when (gait) {
            Gait.STAND, Gait.WALK, Gait.TOLT, Gait.UNKNOWN -> 3.2
            Gait.TROT -> 6.9
            Gait.CANTER -> 8.6
            Gait.JUMP, Gait.LANDING -> 1.0
        }

    }

    fun totalEnergy(): Double {
        var totalEnergy = 0.0
        for ((key, value) in gaitDataValues) {
            val time = value.time
            val met = getMetValue(key)
            totalEnergy += computeEnergy(time, met)
        }

        "Print the rider energy: $totalEnergy"
        return totalEnergy
    }
}
