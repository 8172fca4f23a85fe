// Stand-in for Google Maps' GoogleMap and its entry points (play-services-maps is a renderer and a service,
// not served): the map keeps the markers, polylines, camera, type and settings it is given, answers the
// listeners the code sets, and draws them plainly (a flat background, the polylines and the marker icons).
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Keeps the markers, polylines, camera, map type and listeners it is given, and draws only a flat
 * background, the polylines and the marker icons in place of the Google Maps renderer. pan,
 * panEnded and tap drive the listeners.
 */
fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = true
    var isRotateGesturesEnabled = true
}

/** Works out the new camera from the map and the size of its view. */
class CameraUpdate internal constructor(internal val position: (GoogleMap, Int, Int) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate { _, _, _ -> position }

    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Float) =
        CameraUpdate { map, _, _ -> map.cameraPosition.copy(target = latLng, zoom = zoom) }

    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) =
        CameraUpdate { map, w, h -> fit(map, bounds, w, h, padding) }

    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) =
        CameraUpdate { map, _, _ -> fit(map, bounds, width, height, padding) }

    /** The centre of the bounds, at the largest zoom that shows them whole inside the padding. */
    private fun fit(map: GoogleMap, b: LatLngBounds, w: Int, h: Int, padding: Int): CameraPosition {
        val centre = LatLng((b.southwest.latitude + b.northeast.latitude) / 2, (b.southwest.longitude + b.northeast.longitude) / 2)
        val spanX = max(b.northeast.longitude - b.southwest.longitude, 1e-6)
        val spanY = max((b.northeast.latitude - b.southwest.latitude) / cos(centre.latitude * PI / 180), 1e-6)
        // With a view of no size this falls back to 1 pixel, where the real map throws if the
        // bounds are applied before layout.
        val scale = min(max(w - 2 * padding, 1) / spanX, max(h - 2 * padding, 1) / spanY)
        val zoom = (ln(scale * 360 / 256) / ln(2.0)).toFloat().coerceIn(2f, 21f)
        return map.cameraPosition.copy(target = centre, zoom = zoom)
    }
}

object MapsInitializer {
    enum class Renderer { LATEST, LEGACY }

    fun interface OnMapsSdkInitializedCallback {
        fun onMapsSdkInitialized(renderer: Renderer)
    }

    var renderer = Renderer.LATEST
        private set

    @JvmStatic fun initialize(context: Context): Int = 0

    @JvmStatic fun initialize(context: Context, preferred: Renderer?, callback: OnMapsSdkInitializedCallback?): Int {
        if (preferred != null) renderer = preferred
        callback?.onMapsSdkInitialized(renderer)
        return 0
    }
}

class GoogleMap(private val view: View? = null) {
    private val handler = Handler(Looper.getMainLooper())
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()
    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
        set(value) { field = value; view?.invalidate() }
    /**
     * A plain flag here, while the real map throws SecurityException when this is enabled without
     * location permission.
     */
    var isMyLocationEnabled = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    private var onCameraMoveStarted: OnCameraMoveStartedListener? = null
    private var panning = false
    private var onCameraIdle: OnCameraIdleListener? = null
    private var onMapClick: OnMapClickListener? = null
    private var onMarkerClick: OnMarkerClickListener? = null

    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object { const val REASON_GESTURE = 1 }
    }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface SnapshotReadyCallback { fun onSnapshotReady(snapshot: Bitmap?) }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options) { markers.remove(it); view?.invalidate() }.also { markers.add(it); view?.invalidate() }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options) { polylines.remove(it); view?.invalidate() }.also { polylines.add(it); view?.invalidate() }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position(this, view?.width ?: 0, view?.height ?: 0)
        view?.invalidate()
        // Like the real map, a finished camera move is reported as idle.
        handler.post { onCameraIdle?.onCameraIdle() }
    }

    /**
     * Jumps at once like moveCamera, where the real map moves the camera gradually.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** The flat map has nothing to load, so the callback runs as soon as the main thread is free. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        if (callback != null) handler.post { callback.onMapLoaded() }
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { onCameraMoveStarted = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { onCameraIdle = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClick = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClick = listener }

    fun snapshot(callback: SnapshotReadyCallback) {
        val w = view?.width?.takeIf { it > 0 } ?: 512
        val h = view?.height?.takeIf { it > 0 } ?: 512
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap), w, h)
        handler.post { callback.onSnapshotReady(bitmap) }
    }

    private fun scale() = 256 * 2.0.pow(cameraPosition.zoom.toDouble()) / 360

    /** Pixels from the view's centre: longitude flat, latitude stretched by 1/cos as on Mercator. */
    private fun toPoint(p: LatLng, w: Int, h: Int): Pair<Float, Float> {
        val t = cameraPosition.target
        val s = scale()
        return Pair(
            (w / 2 + (p.longitude - t.longitude) * s).toFloat(),
            (h / 2 - (p.latitude - t.latitude) * s / cos(t.latitude * PI / 180)).toFloat()
        )
    }

    private fun toLatLng(x: Float, y: Float, w: Int, h: Int): LatLng {
        val t = cameraPosition.target
        val s = scale()
        return LatLng(t.latitude - (y - h / 2) / s * cos(t.latitude * PI / 180), t.longitude + (x - w / 2) / s)
    }

    internal fun draw(canvas: Canvas, w: Int, h: Int) {
        canvas.drawColor(if (mapType == MAP_TYPE_NORMAL) Color.rgb(232, 230, 220) else Color.rgb(52, 80, 48))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        for (line in polylines) {
            paint.color = line.options.color
            paint.strokeWidth = line.options.width
            line.options.points.map { toPoint(it, w, h) }.zipWithNext { a, b -> canvas.drawLine(a.first, a.second, b.first, b.second, paint) }
        }
        for (marker in markers) {
            val position = marker.options.position ?: continue
            val icon = marker.options.icon?.bitmap ?: continue
            if (!marker.isVisible) continue
            val (x, y) = toPoint(position, w, h)
            canvas.drawBitmap(icon, x - icon.width / 2, y - icon.height, null)
        }
    }

    /** A drag pans the camera (its start reported as a gesture), a tap hits a marker or else the map. */
    internal fun pan(dx: Float, dy: Float, w: Int, h: Int) {
        if (!panning) onCameraMoveStarted?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE)
        panning = true
        cameraPosition = cameraPosition.copy(target = toLatLng(w / 2 - dx, h / 2 - dy, w, h))
        view?.invalidate()
    }

    internal fun panEnded() { panning = false; onCameraIdle?.onCameraIdle() }

    internal fun tap(x: Float, y: Float, w: Int, h: Int) {
        val hit = markers.lastOrNull { m ->
            val icon = m.options.icon?.bitmap
            val p = m.options.position
            if (!m.isVisible || icon == null || p == null) false
            else toPoint(p, w, h).let { (mx, my) -> x in mx - icon.width / 2..mx + icon.width / 2 && y in my - icon.height..my }
        }
        if (hit == null || onMarkerClick?.onMarkerClick(hit) != true) {
            // When there is no marker listener, or it returns false, this only recentres the
            // camera at the same zoom, while the real map also opens the marker's info window.
            if (hit != null) moveCamera(CameraUpdateFactory.newLatLngZoom(hit.options.position!!, cameraPosition.zoom))
            else onMapClick?.onMapClick(toLatLng(x, y, w, h))
        }
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_HYBRID = 4
    }
}
