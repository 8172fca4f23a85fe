/*
 * Stamps a training summary onto a photo for sharing. annotate scales the photo so its longer side
 * is 1200 px and makes a mutable copy. It multiplies the stored sizes by a fixed density of 2,
 * then darkens the top and bottom edges with gradients. drawOverlay writes the total distance,
 * total time and horse name near the top, then the logo and per-gait times near the bottom, all
 * through one Paint whose size and colour each step changes. A companion map holds callbacks keyed
 * by request id, which the nested receiver runs and then removes.
 */
package horse.schvung.equilab.settings.pictures

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader

import androidx.core.content.ContextCompat

import training.Training

import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.Time
import horse.schvung.equilab.network.App

import app.lannetro.AppUtils
import app.lannetro.CrashReporter

class ShareAnnotator(val training: Training, val horse: Horse?) {

    /**
     * Base sizes, in units that annotate multiplies by density before drawing; with density 2,
     * logoSize 70 becomes 140 px.
     */
    private var logoSize = 70f
    private var density =  App.getInstance().resources.displayMetrics.density
    private var bottomPadding = 16f
    private var largeTextSize = 32f
    private var timeTextSize = 28f
    private var labelTextSize = 22f

    /**
     * Shared across all instances; ShareAnnotatorReceiver looks callbacks up here by the
     * broadcast's requestId.
     */
    companion object {
        val pendingRequests = mutableMapOf<String, () -> Unit>()
    }

    fun annotate(
        originalBitmap: Bitmap,
        activity: Activity,
    ): Bitmap {
        // createScaledBitmap's result is copied as mutable ARGB_8888 so the Canvas below can draw
        // into it.
        val bitmap = scaleBitmap(originalBitmap).copy(Bitmap.Config.ARGB_8888, true)
        density =  App.getInstance().resources.displayMetrics.density

        // The screen density is overridden: the overlay is always drawn with a density of 2
        density = 2f

        // Each call multiplies the stored sizes in place, so the results of one call are the base
        // for the next: bottomPadding 16→32, largeTextSize 32→64, timeTextSize 28→56,
        // labelTextSize 22→44.
        logoSize = logoSize * density
        bottomPadding = bottomPadding * density
        largeTextSize = largeTextSize * density
        timeTextSize = timeTextSize * density
        labelTextSize = labelTextSize * density

        val paint = Paint()
        val canvas = Canvas(bitmap)
        // Gradients go down first so the overlay text is drawn on top of them.
        drawBottomGradient(bitmap, canvas)
        drawTopGradient(bitmap, canvas)
        drawOverlay(bitmap, paint, canvas, activity)

        return bitmap
    }

    /**
     * The longer side becomes 1200 px and the other keeps the ratio with integer division;
     * 4000×3000 gives 1200×900, a square goes through the else branch to 1200×1200, and smaller
     * images are enlarged.
     */
    fun scaleBitmap(bitmap: Bitmap) : Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        var scaledHeight = 1200
        var scaledWidth = 1200

        if (width > height) {
            scaledHeight = 1200 * height / width
        } else {
            scaledWidth = 1200 * width / height
        }

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    fun drawBottomGradient(
        bitmap: Bitmap,
        canvas: Canvas
    ) {
        // Draw the gradient
        val paint = Paint()
        // Shades the bottom fifth: on a 900 px tall image, from y 720 (transparent) down to 900
        // (opaque #595959).
        val gradientHeight = bitmap.height.toFloat() * 0.8f
        val gradient = LinearGradient(
            0f,
            gradientHeight,
            0f,
            bitmap.height.toFloat(),
            0x00FFFFFF,
            Color.parseColor("#595959"),
            Shader.TileMode.CLAMP
        )

        paint.style = Paint.Style.FILL
        paint.shader = gradient
        canvas.drawRect(
            0f,
            gradientHeight,
            bitmap.width.toFloat(),
            bitmap.height.toFloat(),
            paint
        )
    }

    /**
     * Expects bottomY to be the label baseline; each time is drawn above its label and the next
     * gait starts after the time's width plus the gap, ignoring the label's width.
     */
    fun drawGaitTimes(
        training: Training,
        canvas: Canvas,
        paint: Paint,
        leftX: Float,
        bottomY: Float,
        activity: Activity
    ) {
        val timeMarginBottom = 10
        // With density 2 the time baseline sits 32 + 20 = 52 px above the label baseline.
        var timeBottomY = bottomY - bottomPadding
        timeBottomY -= timeMarginBottom * density

        // 140 − 10 = 130 px square logo, bottom-aligned with the label baseline.
        val scaledSize = (logoSize - 5*density).toInt()
        val marginBetweenItems = 40f
        val marginBetweenGaits = marginBetweenItems * density

        // Draw the logo
        val logo = BitmapFactory.decodeResource(activity.resources, R.drawable.logo_white_border)
        val scaledLogo = Bitmap.createScaledBitmap(logo, scaledSize, scaledSize, false)
        canvas.drawBitmap(scaledLogo, leftX, bottomY-scaledSize, paint)
        scaledLogo.recycle()

        // Draw the walk time
        var writeX = leftX + (scaledSize + marginBetweenItems*density)
        // The logo is already drawn, so driving sessions still show it, just without gait times.
        if (training.isDriving) {
            return // no gait times for driving
        }
        val walkString = "${Time.toMinutes(training.walk.time)}:${Time.toSecondsLeft(training.walk.time)}"
        paint.textSize = timeTextSize.toInt().toFloat()
        paint.color = ContextCompat.getColor(activity, R.color.white)
        val walkWidth = paint.measureText(walkString)
        canvas.drawText(
            walkString,
            writeX,
            timeBottomY,
            paint
        )

        val walkLabel = activity.getString(R.string.horse_gait_walk)
        paint.textSize = labelTextSize.toInt().toFloat()
        paint.color = ContextCompat.getColor(activity, R.color.colorWalk)
        canvas.drawText(
            walkLabel,
            writeX,
            bottomY,
            paint
        )

        // Gap of 40 × 2 = 80 px before the next gait's column.
        writeX += walkWidth + marginBetweenGaits

        // Draw the trot time
        val trotString = "${Time.toMinutes(training.trot.time)}:${Time.toSecondsLeft(training.trot.time)}"
        paint.textSize = timeTextSize.toInt().toFloat()
        paint.color = ContextCompat.getColor(activity, R.color.white)
        val trotWidth = paint.measureText(trotString)
        canvas.drawText(
            trotString,
            writeX,
            timeBottomY,
            paint
        )

        val trotLabel = activity.getString(R.string.horse_gait_trot)
        paint.textSize = labelTextSize.toInt().toFloat()
        paint.color = ContextCompat.getColor(activity, R.color.colorTrot)
        canvas.drawText(
            trotLabel,
            writeX,
            bottomY,
            paint
        )

        writeX += trotWidth + marginBetweenGaits

        // Draw the canter time
        val canterString = "${Time.toMinutes(training.canter.time)}:${Time.toSecondsLeft(training.canter.time)}"
        paint.textSize = timeTextSize.toInt().toFloat()
        paint.color = ContextCompat.getColor(activity, R.color.white)
        val canterWidth = paint.measureText(canterString)
        canvas.drawText(
            canterString,
            writeX,
            timeBottomY,
            paint
        )

        val canterLabel = activity.getString(R.string.horse_gait_canter)
        paint.textSize = labelTextSize.toInt().toFloat()
        paint.color = ContextCompat.getColor(activity, R.color.colorCanter)
        canvas.drawText(
            canterLabel,
            writeX,
            bottomY,
            paint
        )

        writeX += canterWidth + marginBetweenGaits

        // Draw tolt time if the horse is Icelandic
        if (horse?.isIcelandic == true) {
            val toltString =
                "${Time.toMinutes(training.tolt.time)}:${Time.toSecondsLeft(training.tolt.time)}"
            paint.textSize = timeTextSize.toInt().toFloat()
            paint.color = ContextCompat.getColor(activity, R.color.white)
            canvas.drawText(
                toltString,
                writeX,
                timeBottomY,
                paint
            )

            val toltLabel = activity.getString(R.string.horse_gait_tolt)
            paint.textSize = labelTextSize.toInt().toFloat()
            paint.color = ContextCompat.getColor(activity, R.color.colorTolt)
            canvas.drawText(
                toltLabel,
                writeX,
                bottomY,
                paint
            )
        }
    }

    fun drawTopGradient(
        bitmap: Bitmap,
        canvas: Canvas
    ) {
        // Draw the gradient
        val paint = Paint()
        // Covers the top fifth of the image; the colour runs from transparent at 20% height to
        // half-transparent black at the top edge.
        val gradientHeight = bitmap.height.toFloat() * 0.2f
        val gradient = LinearGradient(
            0f,
            gradientHeight,
            0f,
            0f,
            0x00FFFFFF,
            Color.parseColor("#7f000000"),
            Shader.TileMode.CLAMP
        )

        paint.style = Paint.Style.FILL
        paint.shader = gradient
        canvas.drawRect(
            0f,
            gradientHeight,
            bitmap.width.toFloat(),
            0f,
            paint
        )
    }

    /**
     * Draws with whatever colour and text size the caller set on paint (drawOverlay sets white and
     * largeTextSize); the name is placed against maxWidth, on the same baseline as the totals.
     */
    fun drawTotalSummary(
        training: Training,
        canvas: Canvas,
        paint: Paint,
        leftX: Float,
        bottomY: Float,
        maxWidth: Float,
    ) {

        // Draw the total distance
        val totalDistanceString = AppUtils.roundTo(
            DistanceLongUnit.chosen().convert(training.total.distance), 1)
        canvas.drawText(
            totalDistanceString,
            leftX,
            bottomY,
            paint
        )

        val distanceWidth = paint.measureText(totalDistanceString)
        // The unit label starts 10 px past the end of the distance value.
        var writeX = leftX + (5 * density + distanceWidth)

        // The unit labels are drawn at bottomPadding's value as text size, 32 px after annotate.
        paint.textSize = bottomPadding.toInt().toFloat()
        val distanceUnitLabel = DistanceLongUnit.chosen().abbrLabel()
        canvas.drawText(
            distanceUnitLabel,
            writeX,
            bottomY,
            paint
        )

        // The offset reuses the width of the distance value
        writeX += distanceWidth + (20 * density)

        // Draw the total time
        paint.textSize = largeTextSize.toInt().toFloat()
        val totalTimeString = "${Time.toMinutes(training.total.time)}:${Time.toSecondsLeft(training.total.time)}"
        canvas.drawText(
            totalTimeString,
            writeX,
            bottomY,
            paint
        )

        writeX += paint.measureText(totalTimeString) + (5 * density)

        val timeUnitLabel = App.getInstance().resources.getString(R.string.unit_minutes_short)
        paint.textSize = bottomPadding.toInt().toFloat()
        canvas.drawText(
            timeUnitLabel,
            writeX,
            bottomY,
            paint
        )

        val nameOrNickname = horse?.nameOrNickname
        if (nameOrNickname != null) {
            // Draw the Name of the horse
            paint.textSize = largeTextSize.toInt().toFloat()

            // Right-aligned with a 40 px right margin: on a 1200 px wide image, a 300 px wide name
            // starts at x 860.
            canvas.drawText(
                nameOrNickname,
                maxWidth - paint.measureText(nameOrNickname) - (20 * density),
                bottomY,
                paint
            )
        }
    }

    fun drawOverlay(
        bitmap: Bitmap,
        paint: Paint,
        canvas: Canvas,
        activity: Activity
    ) {
        // Becomes 40 px after multiplying by density 2, used both as the left margin and as the
        // top and bottom margins.
        val margin = 20f
        try {
            // Draw total distance and time
            val leftX = (margin * density)
            // ascent() is negative and is measured before textSize is set, so it uses the Paint's
            // default size, not largeTextSize.
            val totalY = (margin * density) + (paint.ascent())
            paint.textSize = largeTextSize.toInt().toFloat()
            paint.color = ContextCompat.getColor(activity, R.color.white)

            var textY = totalY + largeTextSize.toInt().toFloat()
            drawTotalSummary(
                training,
                canvas,
                paint,
                leftX,
                textY,
                bitmap.width.toFloat()
            )

            // Draw the gait times + logo at the bottom
            textY = bitmap.height - paint.descent() - (margin * density)
            drawGaitTimes(training, canvas, paint, leftX, textY, activity)
        } catch (e: OutOfMemoryError) {
            CrashReporter.log("Out of memory, Catch")
            CrashReporter.recordNonFatal(Throwable("Could not draw training summary overlay", e))
        }
    }

    class ShareAnnotatorReceiver : BroadcastReceiver() {
        /**
         * A missing requestId or an id with no entry does nothing; a matched callback runs once
         * and is then removed from the shared map.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val requestId = intent.getStringExtra("requestId")
            if (requestId != null) {
                pendingRequests[requestId]?.invoke()
                pendingRequests.remove(requestId)
            }
        }
    }
}
