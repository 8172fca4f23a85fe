/*
 * Fills four ground-duration labels with whole minutes and configures a PieChart from an optional
 * list of entries. The labels are read directly from TrainingStats, and the slices come from the
 * entries list. A null list leaves the chart without data, so it shows the no-ground-data message
 * instead. All styling, paint and text are set before the final invalidate redraws the chart.
 */
package app.chart

import android.graphics.Paint
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.GroundType
import horse.schvung.equilab.network.App
import starttraining.TrainingStats

class PieChartRenderer {
    fun render(chart: PieChart, entries: List<PieEntry>?, softLabel: TextView,
               mediumLabel: TextView, hardLabel: TextView, mixLabel: TextView,
               trainingCalculator: TrainingStats) {
        // Each duration is truncated by toInt, so 12.9 minutes is shown as 12. The TRACK duration
        // fills the label named mixLabel.
        softLabel.text = App.getInstance().getString(R.string.unit_minutes_short_num,
                trainingCalculator.groundDuration(GroundType.SOFT).toInt())
        mediumLabel.text = App.getInstance().getString(R.string.unit_minutes_short_num,
                trainingCalculator.groundDuration(GroundType.MEDIUM).toInt())
        hardLabel.text = App.getInstance().getString(R.string.unit_minutes_short_num, trainingCalculator.groundDuration(GroundType.HARD).toInt())
        mixLabel.text = App.getInstance().getString(R.string.unit_minutes_short_num,
                trainingCalculator.groundDuration(GroundType.TRACK).toInt())
        val data: PieData
        val dataSet = PieDataSet(entries, "Bar 1")
        dataSet.color = ContextCompat.getColor(App.getInstance(), R.color.colorPrimary)
        data = PieData()
        data.dataSet = dataSet
        // A null entries list clears the chart data, so the chart draws the no-data text
        // configured below rather than an empty ring.
        chart.data = if (entries == null) null else data
        // These four colors replace the single color set above. They apply to slices in entry
        // order, which matches the soft, medium, hard, track order used by buildGroundPieEntries.
        dataSet.setColors(ContextCompat.getColor(App.getInstance(), R.color.colorSoftSurface),
                ContextCompat.getColor(App.getInstance(), R.color.colorMediumSurface),
                ContextCompat.getColor(App.getInstance(), R.color.colorHardSurface),
                ContextCompat.getColor(App.getInstance(), R.color.colorSparSurface))
        dataSet.setDrawValues(false)
        val description = Description()
        description.text = ""
        description.setPosition(chart.center.x, chart.center.y)
        chart.description = description
        chart.legend.isEnabled = false
        chart.setTouchEnabled(false)
        chart.setDrawEntryLabels(false)
        chart.holeRadius = 80f
        chart.setTransparentCircleColor(1)
        // The info paint draws the no-data message, so its text size is changed and then written
        // back to the chart.
        val paint = chart.getPaint(Chart.PAINT_INFO)
        paint.textSize = 28f
        chart.setPaint(paint, Chart.PAINT_INFO)
        chart.setNoDataText(App.getInstance().getString(R.string.trends_no_ground_data_for_period))
        chart.setNoDataTextColor(ContextCompat.getColor(App.getInstance(), R.color.colorPrimaryText))
        chart.invalidate()
    }
}
