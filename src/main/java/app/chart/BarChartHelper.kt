/*
 * Configures MPAndroidChart bar charts for a period read from App.instance when the helper is
 * built. Both drawing methods wrap the caller's entries in one BarDataSet and style the axes,
 * legend and description. They then install MultiLineXAxisRenderer, attach a formatter from
 * createAxisFormatter, and call invalidate to redraw. The formatter turns x positions into date
 * labels based on the period unit between the stored dates. A label may contain a newline, which
 * only the multi-line renderer draws as a second line.
 */
package app.chart

import android.graphics.Color
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.network.App

import org.joda.time.DateTime

import app.lannetro.AppUtils

import org.joda.time.format.DateTimeFormat

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.roundToInt

/**
 * startDate and endDate are read once at construction, so formatters from an instance keep using
 * that period even if App.instance's dates change later.
 */
class BarChartHelper {

    val endDate: DateTime
    val startDate: DateTime

    init {
        startDate = App.instance.getStartDate()
        endDate = App.instance.getEndDate()
    }

    /**
     * The formatter builds every label from startDate plus the x value, except in the week case,
     * where it reads the week pair at the rounded x index of xAxisLabels. The unit is recomputed
     * on each label call.
     */
    fun createAxisFormatter(xAxisLabels: List<String>): ValueFormatter {
        return object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                val unit = AppUtils.getPeriodUnit(startDate, endDate)
                val start = startDate
                Calendar.getInstance()
                // today holds the month number of startDate; the daily branch compares each
                // label's month against it.
                val today = start.monthOfYear
                val pattern: String

                when (unit) {
                    "month" -> {
                        // toInt truncates, so a value of 2 on a period starting in March prints
                        // May as a short month name.
                        val currentDate = start.plusMonths(value.toInt())
                        pattern = "MMM"
                        val dtf = DateTimeFormat.forPattern(pattern)
                        return dtf.print(currentDate)
                    }
                    "week" -> {
                        pattern = "d"
                        val dtf = DateTimeFormat.forPattern(pattern)
                        val dtfMultiline = DateTimeFormat.forPattern("d\nMMM")

                        // Rounding rather than truncating maps a position such as 2.9999 to index
                        // 3.
                        val index = value.roundToInt()

                        // Positions outside the label list get an empty label.
                        if (index in 0 until xAxisLabels.size) {
                            // Each label must be two week numbers joined by a hyphen, such as 5-6.
                            // A non-numeric part makes toInt throw, and a label without a hyphen
                            // makes parts[1] throw.
                            val parts = xAxisLabels[index].split("-").map { it.toInt() }
                            val weekStart = parts[0]
                            val weekEnd = parts[1]

                            // withWeekOfWeekyear keeps start's weekyear and day of week, so both
                            // ends fall on the same weekday as the period start.
                            val startDate = start.withWeekOfWeekyear(weekStart)
                            val endDate = start.withWeekOfWeekyear(weekEnd)

                            // Only the first week label carries the month, on a second line, so
                            // the axis names the month once.
                            if (index == 0) {
                                return dtf.print(startDate) + "-" + dtfMultiline.print(endDate)
                            } else {
                                return dtf.print(startDate) + "-" + dtf.print(endDate)
                            }
                        }
                        return ""
                    }
                    "year" -> {
                        val currentDate = start.plusYears(value.toInt())
                        val dtf = DateTimeFormat.forPattern("yyyy")
                        return dtf.print(currentDate)
                    }
                    else -> {
                        // Any other unit is treated as days, with x counting days from startDate.
                        val currentDate = start.plusDays(value.toInt())
                        // The month goes on a second line for the first day and for every day
                        // outside startDate's month. For a start of Jan 30, value 1 prints 31,
                        // while value 2 gives Feb 1, printed as 1 over Feb.
                        pattern = if (today == currentDate.monthOfYear && value.toInt() == 0) {
                            "d\nMMM"
                        } else if (today != currentDate.monthOfYear) {
                            "d\nMMM"
                        } else {
                            "d"
                        }

                        val dtf = DateTimeFormat.forPattern(pattern)
                        return dtf.print(currentDate)
                    }
                }
            }

        }
    }


    /**
     * When rider is true, the bars get one colour and label shows the peak as a distance.
     * Otherwise the bars use gait colours and label shows the peak in minutes.
     */
    fun drawBarChart(entries: ArrayList<BarEntry>, chart: BarChart, label: TextView, rider: Boolean, xAxisLabels: List<String>) {
        val yVals = entries
        val set = BarDataSet(yVals, "Bar 1")

        // The Icelandic branch must come before the plain !rider branch, which would otherwise
        // catch every non-rider chart. BarDataSet cycles its colour list by entry index, so with
        // four colours entry 4 is coloured like entry 0.
        when {
            AppUtils.isIcelandicActiveHorse() && !rider -> {
                set.setColors(*intArrayOf(
                        ContextCompat.getColor(App.instance, R.color.colorWalk),
                        ContextCompat.getColor(App.instance, R.color.colorTrot),
                        ContextCompat.getColor(App.instance, R.color.colorCanter),
                        ContextCompat.getColor(App.instance, R.color.colorTolt)
                ))
            }
            !rider -> {
                set.setColors(*intArrayOf(
                        ContextCompat.getColor(App.instance, R.color.colorWalk),
                        ContextCompat.getColor(App.instance, R.color.colorTrot),
                        ContextCompat.getColor(App.instance, R.color.colorCanter)
                ))
            }
            else -> {
                set.color = ContextCompat.getColor(App.instance, R.color.colorPrimary)
            }
        }

        set.axisDependency = YAxis.AxisDependency.LEFT

        val viewPortHandler = chart.viewPortHandler
        val xAxis = chart.xAxis
        val transformer = chart.getTransformer(YAxis.AxisDependency.LEFT)

        // This renderer makes the formatter's newline labels draw as two lines.
        chart.setXAxisRenderer(MultiLineXAxisRenderer(viewPortHandler, xAxis, transformer))

        // create a data object with the data sets
        val data = BarData(set)
        // Bar width grows with the entry count: 7 entries give 0.3 x units and 14 give 0.6.
        data.barWidth = set.entryCount / 7f * 0.3f
        data.setDrawValues(false)
        chart.data = data

        chart.axisLeft.axisMinimum = 0f
        chart.axisRight.axisMinimum = 0f
        chart.setTouchEnabled(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisRight.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.xAxis.setDrawAxisLine(false)

        // Granularity 1 keeps labels on whole x positions, which the formatter turns into day,
        // month, year or list offsets.
        chart.xAxis.granularity = 1f
        chart.xAxis.textColor = ContextCompat.getColor(App.instance, R.color.colorSecondaryText)
        chart.xAxis.valueFormatter = createAxisFormatter(xAxisLabels)


        chart.axisLeft.setDrawLabels(false)
        chart.axisLeft.textColor = ContextCompat.getColor(App.instance, R.color.colorSecondaryText)
        chart.axisLeft.textSize = 12f
        chart.axisRight.setDrawAxisLine(false)
        chart.axisRight.setDrawLabels(false)

        chart.axisLeft.setDrawAxisLine(false)
        chart.xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            setDrawAxisLine(true)
            isEnabled = true
            setDrawLabels(true)
        }


        chart.legend.isEnabled = false
        val description = Description()
        description.text = ""
        description.setPosition(chart.center.x, chart.center.y)
        chart.description = description
        chart.setNoDataText("Go out for a ride and collect some data!")

        // label is left unchanged when the tallest bar is zero or below. Rider values are
        // converted to the chosen long distance unit and rounded to one decimal. Otherwise yMax is
        // truncated to whole minutes, so 42.8 shows as 42.
        if (rider && set.yMax > 0) {
            label.text = AppUtils.roundTo(DistanceLongUnit.chosen().convert(set.yMax.toDouble()),1).toString() + " " + DistanceLongUnit.chosen().abbrLabel()
        } else if (set.yMax > 0) {
            label.text = App.instance.getString(R.string.unit_minutes_short_num, set.yMax.toInt())
        }

        // The bottom offset leaves room for a second label line.
        chart.setExtraOffsets(0f, 0f, 0f, 30f)

        chart.invalidate()
    }

    /**
     * Draws a compact chart on a fixed 0 to 4 scale with guide lines. When rider is false it uses
     * colorRider and hides x labels; when rider is true it uses colorHorse and shows them.
     */
    fun drawRiderHorseChart(entries: ArrayList<BarEntry>, chart: BarChart, rider: Boolean, xAxisLabels: List<String>) {
        var color: Int
        if (!rider) {
            color = ContextCompat.getColor(App.instance, R.color.colorRider)
        } else {
            color = ContextCompat.getColor(App.instance, R.color.colorHorse)
        }
        val yVals = entries
        val set = BarDataSet(yVals, "Bar 1")
        set.color = color

        set.axisDependency = YAxis.AxisDependency.LEFT

        // create a data object with the data sets
        val data = BarData(set)
        // Bars here are narrower than in drawBarChart: 7 entries give 0.08 x units.
        data.barWidth = entries.size / 7f * 0.08f
        chart.data = data
        data.setDrawValues(false)

        chart.setBackgroundColor(Color.TRANSPARENT)
        chart.setTouchEnabled(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisRight.setDrawGridLines(false)

        chart.xAxis.setDrawGridLines(false)
        chart.xAxis.setDrawAxisLine(false)

        chart.axisRight.setDrawAxisLine(false)
        chart.axisRight.setDrawLabels(false)
        chart.axisLeft.setDrawAxisLine(false)
        chart.axisLeft.setDrawLabels(false)

        chart.xAxis.textColor = ContextCompat.getColor(App.instance, R.color.colorSecondaryText)

        chart.legend.isEnabled = false
        val description = Description()
        description.text = ""
        description.setPosition(chart.center.x, chart.center.y)
        chart.description = description
        chart.setNoDataText("Go out for a ride and collect some data!")
        chart.xAxis.valueFormatter = createAxisFormatter(xAxisLabels)

        val viewPortHandler = chart.viewPortHandler
        val xAxis = chart.xAxis
        val transformer = chart.getTransformer(YAxis.AxisDependency.LEFT)

        chart.setXAxisRenderer(MultiLineXAxisRenderer(viewPortHandler, xAxis, transformer))

        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setDrawAxisLine(true)
        chart.xAxis.isEnabled = true
        chart.xAxis.granularity = 1f
        chart.axisLeft.setDrawLimitLinesBehindData(true)
        // Clearing first stops repeated calls on the same chart from stacking duplicate guide
        // lines.
        chart.axisLeft.removeAllLimitLines()
        // Guide lines sit at 0, 2 and 4 behind the bars, with the middle one darker. The axis
        // maximum stays 4 whatever the data.
        val ll5 = LimitLine(2f)
        ll5.lineColor = Color.parseColor("#E0E0E0")
        ll5.lineWidth = 1f
        val ll3 = LimitLine(0f)
        ll3.lineColor = Color.parseColor("#F0F0F0")
        ll3.lineWidth = 1f
        val ll4 = LimitLine(4f)
        ll4.lineColor = Color.parseColor("#F0F0F0")
        ll4.lineWidth = 1f

        chart.axisLeft.axisMaximum = 4f
        chart.axisLeft.axisMinimum = 0f

        chart.axisLeft.addLimitLine(ll5)
        chart.axisLeft.addLimitLine(ll3)
        chart.axisLeft.addLimitLine(ll4)

        if (!rider) {
            chart.xAxis.setDrawLabels(false)
        }

        chart.setExtraOffsets(0f, 0f, 0f, 15f)

        chart.invalidate()
    }


}
