/*
 * Overrides MPAndroidChart's x-axis label drawing so a label containing a newline is drawn as two
 * lines, the second placed one text size lower at the same x.
 */
package app.chart

import android.graphics.Canvas

import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

class MultiLineXAxisRenderer(viewPortHandler: ViewPortHandler, xAxis: XAxis, transformer: Transformer) : XAxisRenderer(viewPortHandler, xAxis, transformer) {

    override fun drawLabel(c: Canvas?, text: String?, x: Float, y: Float, anchor: MPPointF?, angleDegrees: Float) {
        if (text != null) {
            // Only the first two lines are drawn and any further lines are dropped; a null text
            // draws nothing.
            val lines = text.split("\n")
            if (lines.size == 1) {
                Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees)
            } else {
                Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees)
                Utils.drawXAxisValue(c, lines[1], x, y + mAxisLabelPaint.textSize, mAxisLabelPaint, anchor, angleDegrees)
            }
        }
    }
}
