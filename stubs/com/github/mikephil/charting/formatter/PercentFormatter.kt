// Stand-in for MPAndroidChart's PercentFormatter (published on JitPack only, not served): a value as a percentage.
package com.github.mikephil.charting.formatter

import java.text.DecimalFormat

class PercentFormatter : ValueFormatter() {
    private val format = DecimalFormat("###,###,##0.0")

    override fun getFormattedValue(value: Float) = format.format(value.toDouble()) + " %"
}
