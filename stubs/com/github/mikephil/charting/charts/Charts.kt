// Stand-in for MPAndroidChart's chart views (published on JitPack only, not served): bar, horizontal bar, pie and
// radar charts that keep their data and settings and draw them plainly on a Canvas (bars, arcs, the radar web),
// or the no-data text while they have no data.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

abstract class Chart<T : Any> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: T? = null
        set(value) { field = value; invalidate() }
    val xAxis = XAxis()
    val legend = Legend()
    var description = Description()
    val viewPortHandler = ViewPortHandler()
    private val paints = HashMap<Int, Paint>()
    private var noDataText = "No chart data available."
    private var touchEnabled = true
    /** How far the animation has grown the values, 0 to 1. */
    protected var phaseY = 1f
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val center get() = MPPointF(width / 2f, height / 2f)

    init {
        paints[PAINT_INFO] = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(247, 189, 51)
            textAlign = Paint.Align.CENTER
            textSize = Utils.convertDpToPixel(12f)
        }
    }

    fun getPaint(which: Int): Paint = paints.getOrPut(which) { Paint(Paint.ANTI_ALIAS_FLAG) }
    fun setPaint(p: Paint, which: Int) { paints[which] = p }
    fun setNoDataText(text: String) { noDataText = text }
    fun setNoDataTextColor(color: Int) { getPaint(PAINT_INFO).color = color }
    /**
     * The flag is kept but nothing here reads it, since this stub has no gestures, unlike
     * MPAndroidChart's highlighting and zooming.
     */
    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }
    fun notifyDataSetChanged() = invalidate()

    /** Offsets in dp around the content. */
    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        viewPortHandler.extraOffsets.set(
            Utils.convertDpToPixel(left), Utils.convertDpToPixel(top), Utils.convertDpToPixel(right), Utils.convertDpToPixel(bottom)
        )
        invalidate()
    }

    /** Grows the values from nothing; one animator serves both axes, over the longer duration. */
    fun animateXY(durationMillisX: Int, durationMillisY: Int, easingX: Easing.EasingFunction, easingY: Easing.EasingFunction) {
        // There is no x phase and easingX is unused, so only the heights grow with easingY, where
        // MPAndroidChart also reveals the data along x.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = maxOf(durationMillisX, durationMillisY).toLong()
            interpolator = easingY
            addUpdateListener { phaseY = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        val d = data
        viewPortHandler.setChartDimens(width, height, bottomRoom())
        // Neither the legend nor the description is drawn, unlike MPAndroidChart, which draws both
        // with the chart by default.
        if (d == null) {
            val info = getPaint(PAINT_INFO)
            canvas.drawText(noDataText, width / 2f, height / 2f, info)
        } else drawChart(canvas, d)
    }

    protected open fun bottomRoom() = 0f

    protected abstract fun drawChart(canvas: Canvas, data: T)

    companion object {
        const val PAINT_INFO = 7
    }
}

open class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chart<BarData>(context, attrs) {
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)
    private val transformers = YAxis.AxisDependency.values().associateWith { Transformer(viewPortHandler) }
    private var xAxisRenderer = XAxisRenderer(viewPortHandler, xAxis, transformers.getValue(YAxis.AxisDependency.LEFT))
    protected open val horizontal = false

    fun getTransformer(which: YAxis.AxisDependency) = transformers.getValue(which)
    fun setXAxisRenderer(renderer: XAxisRenderer) { xAxisRenderer = renderer }

    /** Room for two lines of x labels under the bars. */
    override fun bottomRoom() =
        if (!horizontal && xAxis.isEnabled && xAxis.isDrawLabelsEnabled) Utils.convertDpToPixel(xAxis.textSize * 2.5f) else 0f

    /**
     * No y-axis labels, grid lines or values over the bars are drawn, all of which MPAndroidChart
     * shows by default.
     */
    override fun drawChart(canvas: Canvas, data: BarData) {
        val entries = data.dataSets.flatMap { it.entries }
        val xMin = (entries.minOfOrNull { it.x } ?: 0f) - data.barWidth / 2
        val xMax = (entries.maxOfOrNull { it.x } ?: 0f) + data.barWidth / 2
        for ((side, t) in transformers) {
            val axis = if (side == YAxis.AxisDependency.LEFT) axisLeft else axisRight
            val sets = data.dataSets.filter { it.axisDependency == side }
            val yMin = axis.axisMinimum.takeUnless { it.isNaN() } ?: minOf(0f, sets.minOfOrNull { it.yMin } ?: 0f)
            // The top of the range is the largest value itself, without the 10 percent space above
            // that MPAndroidChart's YAxis leaves by default.
            val yMax = axis.axisMaximum.takeUnless { it.isNaN() } ?: (sets.maxOfOrNull { it.yMax } ?: 1f)
            t.isHorizontal = horizontal
            t.prepare(xMin, xMax, yMin, yMax)
        }
        if (axisLeft.isDrawLimitLinesBehindDataEnabled) drawLimitLines(canvas, xMin, xMax)
        paint.style = Paint.Style.FILL
        for (set in data.dataSets) {
            val t = getTransformer(set.axisDependency)
            set.entries.forEachIndexed { i, e ->
                var base = 0f
                // A stacked bar takes its colours by part, a plain one by entry.
                (e.yVals ?: floatArrayOf(e.y)).forEachIndexed { j, v ->
                    paint.color = set.getColor(if (e.yVals != null) j else i)
                    val a = t.pixel(e.x - data.barWidth / 2, base * phaseY)
                    val b = t.pixel(e.x + data.barWidth / 2, (base + v) * phaseY)
                    canvas.drawRect(min(a.x, b.x), min(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y), paint)
                    base += v
                }
            }
        }
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled) drawLimitLines(canvas, xMin, xMax)
        if (xAxis.isEnabled && xAxis.isDrawAxisLineEnabled) {
            paint.color = xAxis.textColor
            paint.strokeWidth = 1f
            val t = getTransformer(YAxis.AxisDependency.LEFT)
            val a = t.pixel(xMin, 0f)
            val b = t.pixel(xMax, 0f)
            canvas.drawLine(a.x, a.y, b.x, b.y, paint)
        }
        xAxisRenderer.renderAxisLabels(canvas, xMin, xMax)
    }

    /**
     * Only the left axis's limit lines are drawn, as bare lines with no labels or dashes, while
     * MPAndroidChart draws the right axis's lines and each line's label too.
     */
    private fun drawLimitLines(canvas: Canvas, xMin: Float, xMax: Float) {
        val t = getTransformer(YAxis.AxisDependency.LEFT)
        for (line in axisLeft.limitLines) {
            paint.color = line.lineColor
            paint.strokeWidth = Utils.convertDpToPixel(line.lineWidth)
            val a = t.pixel(xMin, line.limit)
            val b = t.pixel(xMax, line.limit)
            canvas.drawLine(a.x, a.y, b.x, b.y, paint)
        }
    }
}

class HorizontalBarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BarChart(context, attrs) {
    override val horizontal = true
}

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chart<PieData>(context, attrs) {
    /** In percent of the radius. */
    var holeRadius = 50f
    /**
     * Entry labels and the transparent circle are kept as settings but never drawn, nor are slice
     * values, while MPAndroidChart draws all three by default.
     */
    private var drawEntryLabels = true
    private var transparentCircleColor = Color.WHITE

    fun setDrawEntryLabels(enabled: Boolean) { drawEntryLabels = enabled }
    fun setTransparentCircleColor(color: Int) { transparentCircleColor = color }

    /** Slices clockwise from the top, then the white hole. */
    override fun drawChart(canvas: Canvas, data: PieData) {
        val set = data.dataSet ?: return
        val total = set.entries.sumOf { it.y.toDouble() }.toFloat()
        val r = viewPortHandler.contentRect
        val radius = min(r.width(), r.height()) / 2
        val oval = RectF(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius)
        var angle = 270f
        paint.style = Paint.Style.FILL
        set.entries.forEachIndexed { i, e ->
            val sweep = if (total > 0) e.y / total * 360f * phaseY else 0f
            paint.color = set.getColor(i)
            canvas.drawArc(oval, angle, sweep, true, paint)
            angle += sweep
        }
        paint.color = Color.WHITE
        canvas.drawCircle(r.centerX(), r.centerY(), radius * holeRadius / 100, paint)
    }
}

class RadarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chart<RadarData>(context, attrs) {
    val yAxis = YAxis(YAxis.AxisDependency.LEFT)
    /** Line widths in dp. */
    var webLineWidth = 2.5f
    var webLineWidthInner = 1.5f
    var webColor = Color.rgb(122, 122, 122)
    var webColorInner = Color.rgb(122, 122, 122)
    var webAlpha = 150

    /** The web of spokes and rings, each set as a polygon, and the x labels beyond the spokes. */
    override fun drawChart(canvas: Canvas, data: RadarData) {
        val count = data.dataSets.maxOfOrNull { it.entries.size } ?: 0
        if (count == 0) return
        val r = viewPortHandler.contentRect
        val labelSize = Utils.convertDpToPixel(xAxis.textSize)
        val radius = min(r.width(), r.height()) / 2 - labelSize * 2
        val yMin = yAxis.axisMinimum.takeUnless { it.isNaN() } ?: 0f
        val yMax = yAxis.axisMaximum.takeUnless { it.isNaN() } ?: (data.dataSets.maxOf { s -> s.entries.maxOfOrNull { it.y } ?: 0f })
        val span = (yMax - yMin).takeIf { it > 0 } ?: 1f
        fun point(i: Int, distance: Float): MPPointF {
            val a = Math.toRadians(i * 360.0 / count - 90)
            return MPPointF(r.centerX() + distance * cos(a).toFloat(), r.centerY() + distance * sin(a).toFloat())
        }
        fun polygon(distances: (Int) -> Float) = Path().apply {
            for (i in 0 until count) point(i, distances(i)).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) }
            close()
        }
        paint.style = Paint.Style.STROKE
        paint.color = webColor
        paint.alpha = webAlpha
        paint.strokeWidth = Utils.convertDpToPixel(webLineWidth)
        for (i in 0 until count) point(i, radius).let { canvas.drawLine(r.centerX(), r.centerY(), it.x, it.y, paint) }
        paint.color = webColorInner
        paint.alpha = webAlpha
        paint.strokeWidth = Utils.convertDpToPixel(webLineWidthInner)
        for (ring in 1 until yAxis.labelCount) canvas.drawPath(polygon { radius * ring / (yAxis.labelCount - 1) }, paint)
        for (set in data.dataSets) {
            val path = polygon { i ->
                val y = set.entries.getOrNull(i)?.y ?: yMin
                radius * ((y - yMin) / span).coerceIn(0f, 1f) * phaseY
            }
            if (set.isDrawFilledEnabled) {
                paint.style = Paint.Style.FILL
                paint.color = set.fillColor
                paint.alpha = set.fillAlpha
                canvas.drawPath(path, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = Utils.convertDpToPixel(set.lineWidth)
            canvas.drawPath(path, paint)
        }
        // Only the web, the sets and the x labels are drawn; the y-axis labels, which
        // MPAndroidChart draws by default, are left out.
        if (!xAxis.isEnabled || !xAxis.isDrawLabelsEnabled) return
        paint.style = Paint.Style.FILL
        paint.color = xAxis.textColor
        paint.textSize = labelSize
        paint.typeface = xAxis.typeface
        for (i in 0 until count) {
            val p = point(i, radius + labelSize)
            Utils.drawXAxisValue(canvas, xAxis.valueFormatter.getAxisLabel(i.toFloat(), xAxis), p.x, p.y, paint, MPPointF(0.5f, 0.5f), 0f)
        }
    }
}
