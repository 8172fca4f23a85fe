/*
 * Records or clears manual gait overrides on a training and then rebuilds its summary.
 * addGaitChange and resetGaitChanges first change training.gaitChanges, then call
 * applyCurrentGaitChanges. That method writes each override onto the matching strides and, when a
 * trim is set, keeps only the strides and locations inside the trim window. It then builds an
 * energy model from the active horse and runs TrainingSummarizer on the training.
 */
package horse.schvung.equilab.models

import app.lannetro.CrashReporter
import app.lannetro.TrainingTrimmer
import app.horse.HorseEnergyModel
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import location.stride.LocationCustom
import training.summary.TrainingSummarizer
import training.GaitChange
import training.LatLongPoint
import training.Training
import training.TrainingPoint

class TrainingGaitChangeCalculator {

    private fun applyCurrentGaitChanges(
            training: Training,
            strides: List<TrainingPoint>,
            locations: List<LatLongPoint>
    ) {
        // Changes are applied in list order, so a later change wins where ranges overlap: with
        // 0..10 to gait 1 and then 5..15 to gait 2, a stride at 7 ends with gait 2.
        var updatedStrides = getGaitChangesAppliedStrides(strides, training.gaitChanges)
        var updatedLocations = locations

        // Apply trim if active: trim the data then filter by trim boundaries
        val trimmer = TrainingTrimmer()
        val trimmedStart = training.trimmedSecondsStart
        val trimmedEnd = training.trimmedSecondsEnd
        if (trimmedStart > 0 || trimmedEnd > 0) {
            val trimmedTraining = trimmer.trimRange(training, trimmedStart, trimmedEnd)
            // Only the second element of the pair from trimRange is used, as the upper bound
            // passed to both filters together with trimmedStart.
            val trimmedDuration = trimmedTraining.second.toDouble()
            updatedStrides = trimmer.filterPointsBetween(trimmedStart, trimmedDuration, updatedStrides) { it.timestamp }
            updatedLocations = trimmer.filterPointsBetween(trimmedStart, trimmedDuration, locations) { it.timestamp }
        }

        val horse = ActiveHorseHandler.getActiveHorse()
        val userData = DataCache.getInstance().userData

        // Energy model is only built when an active horse is set
        val energyModel = horse?.let {
            val type = it.type
            HorseEnergyModel(
                it.weight, userData?.weight, it.toolWeight,
                it.category != HorseCategory.Thoroughbred.getId(),
                type != null && type == 2,
                it.ageInMonths
            )
        }

        val summarizer = TrainingSummarizer(
            updatedLocations,
            updatedStrides,
            training.total.time,
            horse?.strideEstimations
        )
        // Errors collected during summarizing are reported as non-fatal
        val summarizerErrors = mutableListOf<TrainingSummarizer.SummarizerError>()
        // summarize fills summarizerErrors as it runs, so the list is only read after this call
        // returns.
        summarizer.summarize(training, TrainingSummarizer.EnergyValues(energyModel, userData?.weight), summarizerErrors)
        summarizerErrors.forEach { error ->
            val exc = Throwable(error.message)
            CrashReporter.recordNonFatal(
                exception = exc,
                extraInfo = error.extra?.plus("caller" to "TrainingGaitChangeCalculator"),
            )
        }
    }

    fun addGaitChange(
            training: Training,
            strides: List<TrainingPoint>,
            locations: List<LatLongPoint>,
            newChange: GaitChange
    ) {
        // The change must be added before applying, or the new override would be left out of the
        // summary.
        training.gaitChanges.add(newChange)
        applyCurrentGaitChanges(training, strides, locations)
    }

    fun getGaitChangesAppliedLocations(
            locations: List<LocationCustom>,
            changes: List<GaitChange>,
    ): MutableList<LocationCustom> {
        val updatedLocations = ArrayList<LocationCustom>(locations.size)

        for (l in locations) {
            for (c in changes) {
                // Both ends of the range are inclusive, so a location whose time equals c.to is
                // still changed.
                if (c.from <= l.time && l.time <= c.to) {
                    // The passed location objects are changed in place, so the returned list holds
                    // those same instances.
                    l.gait = c.updatedGait.toDouble()
                }
            }

            updatedLocations.add(l)
        }

        return updatedLocations
    }

    fun getGaitChangesAppliedStrides(
            strides: List<TrainingPoint>,
            changes: List<GaitChange>
    ): MutableList<TrainingPoint> {
        val updatedStrides = ArrayList<TrainingPoint>(strides.size)

        for (s in strides) {
            for (c in changes) {
                if (c.from <= s.timestamp && s.timestamp <= c.to) {
                    // As with locations, strides are changed in place, and callers' lists see the
                    // new gait too.
                    s.gait = c.updatedGait
                }
            }

            updatedStrides.add(s)
        }

        return updatedStrides
    }

    fun resetGaitChanges(
            training: Training,
            strides: List<TrainingPoint>,
            locations: List<LatLongPoint>
    ) {
        // Emptying the list means no override is written during the next apply.
        training.gaitChanges.clear()
        applyCurrentGaitChanges(training, strides, locations)
    }
}
