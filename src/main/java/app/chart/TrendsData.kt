/*
 * Converts TrainingStats aggregates into MPAndroidChart bar and pie entries for one date period.
 * The period unit is derived once, at construction, from the app's start and end dates, and every
 * per-period query reuses it, so a new date range needs a new instance. Bar builders place values
 * at x = 0, 1, 2 in the order the calculator's map yields its keys. The label getters read keys in
 * the same way, so labels line up with bars as long as both calls return keys in the same order.
 */
package app.chart

import app.lannetro.AppUtils
import org.joda.time.DateTime
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieEntry
import elrelio.Gait
import horse.schvung.equilab.models.enums.GroundType
import horse.schvung.equilab.network.App
import starttraining.TrainingStats

class TrendsData(private val trainingCalculator: TrainingStats) {
    private val horseId: DateTime = App.getInstance().getStartDate()
    private val riderId: DateTime = App.getInstance().getEndDate()
    private val cacheKey = AppUtils.getPeriodUnit(App.getInstance().getStartDate(), App.getInstance().getEndDate())
    val totalLabels: List<String>
        get() = trainingCalculator.distanceByPeriod(cacheKey).keys.map { it.toString() }
    val loadLabels: List<String>
        get() = trainingCalculator.averageHorsePerformanceByPeriod(cacheKey).keys.map { it.toString() }

    fun buildTotalBars(): ArrayList<BarEntry> {
        val distanceByPeri = trainingCalculator.distanceByPeriod(cacheKey)
        val entries = ArrayList<BarEntry>()
        var i = 0
        for (string in distanceByPeri.keys)
            entries.add(BarEntry(i++.toFloat(), distanceByPeri[string]!!.toFloat()))
        return entries
    }

    fun buildGaitBars(): ArrayList<BarEntry> {
        val entries = ArrayList<BarEntry>()
        val walks = trainingCalculator.gaitDurationByPeriod(Gait.WALK, cacheKey)
        val trots = trainingCalculator.gaitDurationByPeriod(Gait.TROT, cacheKey)
        val canters = trainingCalculator.gaitDurationByPeriod(Gait.CANTER, cacheKey)
        // Icelandic horses get a fourth stacked value for tolt. Otherwise each bar stacks only
        // walk, trot and canter.
        if (AppUtils.isIcelandicActiveHorse()) {
            val tolt = trainingCalculator.gaitDurationByPeriod(Gait.TOLT, cacheKey)
            var i = 0
            for (key in walks.keys) {
                // Every key from walks must also exist in trots, canters and tolt, or the !!
                // lookup throws. The four values form one stacked bar, with tolt as the last
                // segment.
                val gaitDistances = floatArrayOf(walks[key]!!.toFloat(), trots[key]!!.toFloat(), canters[key]!!.toFloat(), tolt[key]!!.toFloat())
                entries.add(BarEntry(i++.toFloat(), gaitDistances))
            }
        } else {
            var i = 0
            for (key in walks.keys) {
                val gaitDistances = floatArrayOf(walks[key]!!.toFloat(), trots[key]!!.toFloat(), canters[key]!!.toFloat())
                entries.add(BarEntry(i++.toFloat(), gaitDistances))
            }
        }
        return entries
    }

    fun buildRecoveryBars(): ArrayList<BarEntry> {
        val data = trainingCalculator.averageRiderPerformanceByPeriod(cacheKey)
        val entries = ArrayList<BarEntry>()
        var i = 0
        for (key in data.keys) {
            // -1.0 draws as an empty bar and 0.0 as a small 0.2 stub, so the two cases look
            // different. For values -1.0, 0.0, 3.5 the entries are (0,0), (1,0.2), (2,3.5).
            if (data[key] == -1.0)
                entries.add(BarEntry(i++.toFloat(), 0f))
            else if (data[key] == 0.0)
                entries.add(BarEntry(i++.toFloat(), .2f))
            else
                entries.add(BarEntry(i++.toFloat(), data[key]!!.toFloat()))
        }
        return entries
    }

    fun buildGroundPieEntries(): List<PieEntry>? {
        val entries = ArrayList<PieEntry>()
        val soft = trainingCalculator.groundDuration(GroundType.SOFT).toFloat()
        val medium = trainingCalculator.groundDuration(GroundType.MEDIUM).toFloat()
        val hard = trainingCalculator.groundDuration(GroundType.HARD).toFloat()
        val track = trainingCalculator.groundDuration(GroundType.TRACK).toFloat()
        // Returns null when every ground duration is under 0.1, which PieChartRenderer turns into
        // its no-data text. Otherwise all four slices are added, zeros included, in the order its
        // colors expect.
        if (soft < .1 && medium < .1 && hard < .1 && track < .1) {
            return null
        } else {
            entries.add(0, PieEntry(soft))
            entries.add(1, PieEntry(medium))
            entries.add(2, PieEntry(hard))
            entries.add(3, PieEntry(track))
        }
        return entries
    }

    fun buildLoadBars(): ArrayList<BarEntry> {
        val data = trainingCalculator.averageHorsePerformanceByPeriod(cacheKey)
        val entries = ArrayList<BarEntry>()
        var i = 0
        for (key in data.keys) {
            // Applies the same mapping as buildRecoveryBars to the horse performance averages that
            // loadLabels also reads.
            if (data[key] == -1.0)
                entries.add(BarEntry(i++.toFloat(), 0f))
            else if (data[key] == 0.0)
                entries.add(BarEntry(i++.toFloat(), .2f))
            else
                entries.add(BarEntry(i++.toFloat(), data[key]!!.toFloat()))
        }
        return entries
    }
}
