// Stand-in for Google Maps' MapView and SupportMapFragment (play-services-maps, not served): a plain view
// that holds one stand-in GoogleMap, hands it to getMapAsync, draws it and pans it by touch.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlin.math.abs

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = GoogleMap(this)
    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false

    /**
     * Empty here, and so is onResume; this stub draws its map without them, while the real MapView
     * shows no map until the activity's lifecycle calls are forwarded to it.
     */
    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() {}

    /** Like the real view, the map is handed over on the main thread after the call returns. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onDraw(canvas: Canvas) = map.draw(canvas, width, height)

    /**
     * Only a one-finger drag to pan and a tap are handled here; the real map also zooms, tilts and
     * rotates by gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; dragged = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                if (dragged || abs(dx) + abs(dy) > ViewConfiguration.get(context).scaledTouchSlop) {
                    dragged = true
                    map.pan(dx, dy, width, height)
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (dragged) map.panEnded() else map.tap(event.x, event.y, width, height)
        }
        return true
    }
}

class SupportMapFragment : Fragment() {
    private var mapView: MapView? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapView(inflater.context).also { view ->
            mapView = view
            waiting.forEach(view::getMapAsync)
            waiting.clear()
        }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView = null
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        mapView?.getMapAsync(callback) ?: waiting.add(callback)
    }

    companion object {
        @JvmStatic fun newInstance() = SupportMapFragment()
    }
}
