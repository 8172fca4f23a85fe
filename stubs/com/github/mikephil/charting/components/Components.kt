// Stand-in for MPAndroidChart's chart components (published on JitPack only, not served): the axes, limit
// lines, description and legend keep the settings the code gives them, and the stand-in charts draw from them.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.MPPointF

abstract class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    /** In dp, as in the library. */
    var textSize = 10f
    var typeface: Typeface? = null
}

class Legend : ComponentBase()

class Description : ComponentBase() {
    var text = "Description Label"
    var position: MPPointF? = null
        private set

    fun setPosition(x: Float, y: Float) { position = MPPointF(x, y) }
}

class LimitLine(val limit: Float) {
    var lineColor = Color.rgb(237, 91, 91)
    var lineWidth = 2f
}

abstract class AxisBase : ComponentBase() {
    var granularity = 1f
    /** NaN until set: the chart then takes the bound from its data. */
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}
    var isDrawGridLinesEnabled = true; private set
    var isDrawAxisLineEnabled = true; private set
    var isDrawLabelsEnabled = true; private set
    var isDrawLimitLinesBehindDataEnabled = false; private set
    var labelCount = 6; private set
    var isForceLabelsEnabled = false; private set
    val limitLines = ArrayList<LimitLine>()

    fun setDrawGridLines(enabled: Boolean) { isDrawGridLinesEnabled = enabled }
    fun setDrawAxisLine(enabled: Boolean) { isDrawAxisLineEnabled = enabled }
    fun setDrawLabels(enabled: Boolean) { isDrawLabelsEnabled = enabled }
    fun setDrawLimitLinesBehindData(enabled: Boolean) { isDrawLimitLinesBehindDataEnabled = enabled }
    fun setLabelCount(count: Int, force: Boolean) { labelCount = count; isForceLabelsEnabled = force }
    fun addLimitLine(line: LimitLine) { limitLines.add(line) }
    fun removeAllLimitLines() = limitLines.clear()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis(val axisDependency: AxisDependency = AxisDependency.LEFT) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
