/*
 * Draws a training route on a map as coloured polylines, starting a new line wherever the gait
 * resolved from stride data changes, and frames the camera on the route's bounds. drawRoute walks
 * the locations in order and asks resolveGait for each point's gait. segmentColor picks the gait's
 * colour, or one primary colour when any flag is set. resolveGait keeps a cursor into the stride
 * list across calls, so strides and locations must be in ascending time order, and drawRoute
 * resets the cursor when it is done. Drawn lines are kept so that clearPolylines can remove them
 * before the next draw.
 */
package training.map

import android.app.Activity
import android.graphics.Point
import android.location.Location
import android.os.Build
import android.view.Display
import androidx.core.content.ContextCompat
import app.lannetro.AppUtils
import app.lannetro.simpleClassName
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import elrelio.Gait
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.GaitlessFlag
import horse.schvung.equilab.network.App
import training.LatLongPoint
import training.TrainingPoint

class GaitRouteRenderer(private val map: GoogleMap?, flagIds: List<String>?) {
    private val polylines = ArrayList<Polyline>()

    /**
     * Cursor into the strides list, shared by successive resolveGait calls within one drawRoute
     * pass.
     */
    private var strideIndex = 0
    /**
     * Set by drawRoute and drawSingleColorRoute. It stays null until a route has been drawn, and
     * fitBoundsToScreen does nothing while it is null.
     */
    var routeBounds: LatLngBounds? = null
        private set
    private var tileOverlay: TileOverlay? = null
    private var hasRoute = false

    private var flagIds: List<String> = ArrayList()
    private var currentSegment: ArrayList<LatLng> = ArrayList()

    init {
        flagIds?.let { this.flagIds = it }
    }

    fun clearPolylines() {
        polylines.forEach { it.remove() }
        polylines.clear()

        tileOverlay?.remove()
    }

    fun gaitColor(gait: Gait): Int {
        return when (gait) {
            Gait.STAND -> ContextCompat.getColor(App.instance, R.color.colorStandAndMixTran)
            Gait.WALK -> ContextCompat.getColor(App.instance, R.color.colorWalkTran)
            Gait.TROT -> ContextCompat.getColor(App.instance, R.color.colorTrotTran)
            Gait.CANTER -> ContextCompat.getColor(App.instance, R.color.colorCanterTran)
            Gait.TOLT -> ContextCompat.getColor(App.instance, R.color.colorToltTran)
            else -> ContextCompat.getColor(App.instance, R.color.colorStandAndMixTran)
        }
    }

    // Most frequent gait among the strides before the given timestamp
    fun resolveGait(strides: List<TrainingPoint>, timestamp: Double): Gait {
        val gaits = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)

        // Counts only strides from the cursor onward whose timestamp is before the given one. Gait
        // values outside 0..7 are not counted but still advance the cursor.
        while (strides.size > strideIndex && strides[strideIndex].timestamp < timestamp) {
            val gaitValue = strides[strideIndex].gait
            val defined = gaitValue >= 0 && gaitValue < gaits.size
            if (defined) {
                gaits[strides[strideIndex].gait]++
            }

            strideIndex++
        }

        // Steps back one. With ascending timestamps, the next call then starts on the last stride
        // counted here and counts it again.
        if (strideIndex != 0) strideIndex--
        var onlyUndefined = true
        for (gait in gaits) {
            if (gait != 0) {
                onlyUndefined = false
                break
            }
        }
        // If no stride was counted, the result is UNKNOWN rather than the first enum value.
        if (onlyUndefined) return Gait.UNKNOWN
        val max = gaits.maxOrNull() ?: 0
        // The count index is used as the Gait ordinal. On a tie, indexOf picks the lowest index,
        // so counts 0,3,3 give Gait.values()[1].
        return Gait.values()[gaits.indexOf(max)]
    }

    fun segmentColor(lastGait: Gait): Int {
        // Any flag at all replaces gait colouring with the primary colour.
        return if (flagIds.isNotEmpty())
            ContextCompat.getColor(App.instance, R.color.colorPrimary)
        else {
            gaitColor(lastGait)
        }
    }

    // Draws one polyline per run of equal gait
    fun drawRoute(locations: List<LatLongPoint>, strides: List<TrainingPoint>) {
        map ?: return
        // hasRoute is set from two points up, but drawing needs at least three. With fewer points,
        // the existing polylines stay on the map.
        hasRoute = locations.size > 1

        if (locations.size < 3) return
        clearPolylines()

        // Routes flagged as watch trainings skip gait resolution and are drawn as one line.
        if (flagIds.contains(GaitlessFlag.IsWatchTraining.getId())) {
            drawSingleColorRoute(locations)
            return
        }
        var bottomPoint = locations.first()
        var topPoint = locations.first()
        var leftPoint = locations.first()
        var rightPoint = locations.first()
        var polyline = PolylineOptions()
        val builder = LatLngBounds.Builder()
        var counter = 0
        var lastGait = Gait.STAND
        var lastPoint = LatLng(locations[0].latitude, locations[0].longitude)
        currentSegment = ArrayList()
        locations.forEach { p ->
            if (p.latitude > bottomPoint.latitude) {
                bottomPoint = p
            } else if (p.latitude < topPoint.latitude) {
                topPoint = p
            }
            if (p.longitude > rightPoint.longitude) {
                rightPoint = p
            } else if (p.longitude < leftPoint.longitude) {
                leftPoint = p
            }
            val gait = resolveGait(strides, p.timestamp)
            // On a gait change, the points so far are flushed in the previous gait's colour, and
            // the next segment starts at the last point so that adjacent lines meet. For example,
            // points a and b at walk and c at trot give a walk line ending at b and a trot line
            // running from b to c.
            if (lastGait != gait) {
                polyline.run {
                    addAll(currentSegment)
                    width(20f)
                    color(segmentColor(lastGait))
                }
                polylines.add(map.addPolyline(polyline))
                polyline = PolylineOptions()
                counter = 0
                currentSegment = arrayListOf(lastPoint)
            }
            currentSegment.add(LatLng(p.latitude, p.longitude))
            builder.include(currentSegment.last())
            counter++
            lastGait = gait
            lastPoint = LatLng(p.latitude, p.longitude)
        }

        // Flushes the final run, which no gait change closed.
        if (counter > 0) {
            polyline.run {
                addAll(currentSegment)
                width(20f)
                color(segmentColor(lastGait))
            }
            polylines.add(map.addPolyline(polyline))
        }
        routeBounds = builder.build()
        // Resets the cursor so that a later drawRoute resolves from the first stride again.
        strideIndex = 0
    }

    /**
     * Expects at least one location, because LatLngBounds.Builder.build throws when nothing was
     * included.
     */
    fun drawSingleColorRoute(locations: List<LatLongPoint>) {
        map ?: return
        val polyline = PolylineOptions()

        val builder = LatLngBounds.Builder()
        for (p in locations) {
            polyline.add(LatLng(p.latitude, p.longitude)).width(20f)?.color(
                ContextCompat.getColor(
                    App.instance, R.color.colorPrimary
                )
            )
            builder.include(LatLng(p.latitude, p.longitude))
        }
        polylines.add(map.addPolyline(polyline))

        routeBounds = builder.build()
    }

    fun fitBoundsToScreen(display: Display, ctx: Activity) {
        val width: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = ctx.windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            bounds.width()
        } else {
            val displaySize = Point()
            display.getSize(displaySize)
            displaySize.x
        }
        // The bounds are fitted into an area as wide as the window and 240 dp tall, with 40 px
        // padding.
        val px = AppUtils.dpToPx(240)

        map?.apply {
            routeBounds?.apply {
                moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        this, width, px, /* padding= */ 40
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Does nothing, and never calls completion, when map is null. Otherwise completion runs
         * once the last-location task finishes. It receives the fix, or null when the task failed
         * or no fix is known. The camera animates to the fix at the given zoom only when a fix was
         * found.
         */
        fun fetchLastLocation(map: GoogleMap?, zoom: Int, completion: LocationCallback2) {
            if (map == null) return
            LocationServices.getFusedLocationProviderClient(App.instance)
                .lastLocation
                .addOnCompleteListener { task ->
                    val location = if (task.isSuccessful) task.result else null
                    if (task.isSuccessful && location != null) {
                        map.animateCamera(
                            CameraUpdateFactory.newCameraPosition(
                                CameraPosition.Builder().target(
                                    LatLng(location.latitude, location.longitude)
                                ).zoom(zoom.toFloat()).build()
                            )
                        )
                        simpleClassName()
                        "Completion is updateCount lat: ${location.latitude}"
                    }
                    completion.onLocation(location)
                }
        }
    }

    fun interface LocationCallback2 {
        fun onLocation(location: Location?)
    }
}
