// Stand-in for MaterialRangeBar's RangeBar (com.appyvet.materialrangebar, not served): a track from tickStart to
// tickEnd in steps of one with two thumbs, each labelled with its formatted value; dragging a thumb snaps it to
// a tick and tells the listener the new range.
package com.appyvet.materialrangebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

class RangeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun interface IRangeBarFormatter {
        fun format(value: String): String
    }

    interface OnRangeBarChangeListener {
        fun onRangeChangeListener(rangeBar: RangeBar?, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String, rightPinValue: String)
    }

    /** Changing either end puts the thumbs back at the two ends. */
    var tickStart = 0f
        set(value) { field = value; resetPins() }
    var tickEnd = 5f
        set(value) { field = value; resetPins() }
    private var leftIndex = 0
    private var rightIndex = tickCount() - 1
    private var drawTicks = true
    private var temporaryPins = true
    private var pinColor = Color.rgb(0, 150, 136)
    private var formatter: IRangeBarFormatter? = null
    private var listener: OnRangeBarChangeListener? = null
    /** Which thumb a touch is moving: true for the left one, null while none is. */
    private var draggingLeft: Boolean? = null
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 12 * density }
    private var pinTextColor = Color.WHITE

    fun setDrawTicks(drawTicks: Boolean) { this.drawTicks = drawTicks; invalidate() }
    fun setTemporaryPins(temporaryPins: Boolean) { this.temporaryPins = temporaryPins; invalidate() }
    fun setPinColor(color: Int) { pinColor = color; invalidate() }
    fun setPinTextColor(color: Int) { pinTextColor = color; invalidate() }
    fun setFormatter(formatter: IRangeBarFormatter?) { this.formatter = formatter; invalidate() }
    fun setOnRangeBarChangeListener(listener: OnRangeBarChangeListener?) { this.listener = listener }

    /**
     * Values outside the ticks are clamped to the nearest end, e.g. 9 on a 0–5 bar becomes index
     * 5. MaterialRangeBar instead throws IllegalArgumentException for pin values out of range.
     */
    fun setRangePinsByValue(leftPinValue: Float, rightPinValue: Float) =
        setIndices(indexOf(leftPinValue), indexOf(rightPinValue))

    /**
     * The step between ticks is fixed at one, with no tick interval as in MaterialRangeBar: 0 to 5
     * gives 6 ticks.
     */
    private fun tickCount() = ((tickEnd - tickStart).toInt() + 1).coerceAtLeast(1)
    private fun indexOf(value: Float) = (value - tickStart).roundToInt().coerceIn(0, tickCount() - 1)
    private fun valueOf(index: Int) = (tickStart + index).toString()
    private fun resetPins() = setIndices(0, tickCount() - 1)

    private fun setIndices(left: Int, right: Int) {
        // The listener hears a change only when an index actually moves.
        if (left == leftIndex && right == rightIndex) return
        leftIndex = left
        rightIndex = right
        invalidate()
        listener?.onRangeChangeListener(this, left, right, valueOf(left), valueOf(right))
    }

    private fun trackLeft() = 16 * density
    private fun trackWidth() = (width - 2 * trackLeft()).coerceAtLeast(1f)
    private fun xOf(index: Int) = trackLeft() + trackWidth() * index / (tickCount() - 1).coerceAtLeast(1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((72 * density).toInt(), heightMeasureSpec))

    override fun onDraw(canvas: Canvas) {
        val y = height * 0.7f
        paint.strokeWidth = 2 * density
        paint.color = Color.LTGRAY
        canvas.drawLine(trackLeft(), y, trackLeft() + trackWidth(), y, paint)
        if (drawTicks) for (i in 0 until tickCount()) canvas.drawCircle(xOf(i), y, 2 * density, paint)
        paint.color = Color.rgb(0, 150, 136)
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint)
        for ((index, left) in listOf(leftIndex to true, rightIndex to false)) {
            paint.color = Color.rgb(0, 150, 136)
            canvas.drawCircle(xOf(index), y, 8 * density, paint)
            // Temporary pins show only while their thumb is dragged.
            if (temporaryPins && draggingLeft != left) continue
            paint.color = pinColor
            canvas.drawCircle(xOf(index), y - 28 * density, 14 * density, paint)
            paint.color = pinTextColor
            val text = formatter?.format(valueOf(index)) ?: valueOf(index)
            canvas.drawText(text, xOf(index), y - 24 * density, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = ((event.x - trackLeft()) / trackWidth() * (tickCount() - 1)).roundToInt().coerceIn(0, tickCount() - 1)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb moves; on a tie, the left one when the touch is on its side.
                val toLeft = abs(index - leftIndex)
                val toRight = abs(index - rightIndex)
                draggingLeft = toLeft < toRight || toLeft == toRight && index <= leftIndex
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> when (draggingLeft) {
                true -> setIndices(minOf(index, rightIndex), rightIndex)
                false -> setIndices(leftIndex, maxOf(index, leftIndex))
                null -> {}
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggingLeft = null
        }
        invalidate()
        return true
    }
}
