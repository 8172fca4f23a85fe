// Stand-in for MPAndroidChart's drawing utilities (published on JitPack only, not served): the chart's content
// area, the mapping from values to pixels, and the x-label text drawing that a renderer subclass calls.
package com.github.mikephil.charting.utils

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class MPPointF(@JvmField var x: Float, @JvmField var y: Float)

/** The part of the view that holds the chart's content, inside the extra offsets. */
class ViewPortHandler {
    val contentRect = RectF()
    internal val extraOffsets = RectF()

    internal fun setChartDimens(width: Int, height: Int, bottomRoom: Float) = contentRect.set(
        extraOffsets.left, extraOffsets.top, width - extraOffsets.right, height - extraOffsets.bottom - bottomRoom
    )
}

/** Maps x and y values into the content area; a horizontal chart runs x upwards and y to the right. */
class Transformer(private val viewPortHandler: ViewPortHandler) {
    private var xMin = 0f
    private var xMax = 1f
    private var yMin = 0f
    private var yMax = 1f
    var isHorizontal = false
        internal set

    internal fun prepare(xMin: Float, xMax: Float, yMin: Float, yMax: Float) {
        this.xMin = xMin
        this.xMax = if (xMax > xMin) xMax else xMin + 1
        this.yMin = yMin
        this.yMax = if (yMax > yMin) yMax else yMin + 1
    }

    fun pixel(x: Float, y: Float): MPPointF {
        val r = viewPortHandler.contentRect
        val fx = (x - xMin) / (xMax - xMin)
        val fy = (y - yMin) / (yMax - yMin)
        return if (isHorizontal) MPPointF(r.left + fy * r.width(), r.bottom - fx * r.height())
        else MPPointF(r.left + fx * r.width(), r.bottom - fy * r.height())
    }

    /** Where an x label goes: under the content, or left of it on a horizontal chart. */
    fun xLabelPosition(x: Float): MPPointF =
        pixel(x, yMin).also { if (isHorizontal) it.x -= Utils.convertDpToPixel(4f) else it.y += Utils.convertDpToPixel(4f) }

    fun xLabelAnchor() = if (isHorizontal) MPPointF(1f, 0.5f) else MPPointF(0.5f, 0f)
}

object Utils {
    @JvmStatic fun convertDpToPixel(dp: Float) = dp * Resources.getSystem().displayMetrics.density

    /** Draws the text with the anchor point (fractions of its width and height) at x, y, turned by the angle. */
    @JvmStatic fun drawXAxisValue(c: Canvas?, text: String?, x: Float, y: Float, paint: Paint, anchor: MPPointF?, angleDegrees: Float) {
        if (c == null || text == null) return
        val metrics = paint.fontMetrics
        val ax = anchor?.x ?: 0f
        val ay = anchor?.y ?: 0f
        c.save()
        c.rotate(angleDegrees, x, y)
        c.drawText(text, x - paint.measureText(text) * ax, y - (metrics.descent - metrics.ascent) * ay - metrics.ascent, paint)
        c.restore()
    }
}
