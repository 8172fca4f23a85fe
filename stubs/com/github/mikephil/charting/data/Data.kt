// Stand-in for MPAndroidChart's entries, data sets and chart data (published on JitPack only, not served):
// they keep the values, colours and settings the code gives them for the stand-in charts to draw.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet

open class Entry(val x: Float, val y: Float)

/** A stacked entry keeps its parts, and its y is their sum. */
class BarEntry private constructor(x: Float, y: Float, val yVals: FloatArray?) : Entry(x, y) {
    constructor(x: Float, y: Float) : this(x, y, null)
    constructor(x: Float, vals: FloatArray) : this(x, vals.sum(), vals)
}

class PieEntry(value: Float) : Entry(0f, value)

class RadarEntry(value: Float) : Entry(0f, value)

abstract class DataSet<T : Entry>(entries: List<T>?, val label: String) {
    val entries: List<T> = entries ?: emptyList()
    private var colors = listOf(Color.rgb(140, 234, 255))
    /** Setting one colour replaces the list; reading gives the first. */
    var color: Int
        get() = colors[0]
        set(value) { colors = listOf(value) }
    var axisDependency = YAxis.AxisDependency.LEFT
    var valueFormatter: ValueFormatter? = null
    var isDrawValuesEnabled = true; private set
    val entryCount get() = entries.size
    val yMax get() = entries.maxOfOrNull { it.y } ?: 0f
    val yMin get() = entries.minOfOrNull { it.y } ?: 0f

    /** Colours are taken by index, modulo their count. */
    fun setColors(vararg colors: Int) { this.colors = colors.toList() }
    fun getColor(index: Int) = colors[index % colors.size]
    fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }
}

class BarDataSet(entries: List<BarEntry>?, label: String) : DataSet<BarEntry>(entries, label)

class PieDataSet(entries: List<PieEntry>?, label: String) : DataSet<PieEntry>(entries, label)

class RadarDataSet(entries: List<RadarEntry>?, label: String) : DataSet<RadarEntry>(entries, label), IRadarDataSet {
    override var fillColor = Color.rgb(140, 234, 255)
    override var fillAlpha = 85
    override var lineWidth = 2.5f
    private var drawFilled = false
    override val isDrawFilledEnabled get() = drawFilled

    fun setDrawFilled(enabled: Boolean) { drawFilled = enabled }
}

class BarData(vararg sets: BarDataSet) {
    val dataSets = sets.toList()
    /** In x-axis units. */
    var barWidth = 0.85f

    fun setDrawValues(enabled: Boolean) = dataSets.forEach { it.setDrawValues(enabled) }
}

class PieData {
    var dataSet: PieDataSet? = null
}

class RadarData(val dataSets: List<IRadarDataSet>)
