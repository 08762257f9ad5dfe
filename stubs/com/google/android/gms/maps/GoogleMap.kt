// Stand-in for Google Maps (com.google.android.gms.maps, a renderer): the called members only. The map
// draws nothing; it keeps its markers, camera and listeners, and takes the user's taps and gestures
// through the perform* members. getMapAsync answers later on the main thread.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context) = 0
}

class UiSettings {
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = false
}

/** A camera move to [target], at [zoom] when it is given. */
class CameraUpdate internal constructor(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate(target, zoom)

    /**
     * The padding is ignored and the zoom kept, while Google Maps zooms so that the bounds fit the
     * view within the padding.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null)
}

class GoogleMap internal constructor() {
    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
        }
    }

    val uiSettings = UiSettings()
    /**
     * Setting this checks no location permission, unlike Google Maps, which throws
     * SecurityException without one.
     */
    var isMyLocationEnabled = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val markers = mutableListOf<Marker>()
    private var onMarkerClick: OnMarkerClickListener? = null
    private var onMapClick: OnMapClickListener? = null
    private var onCameraMoveStarted: OnCameraMoveStartedListener? = null

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClick = listener }

    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClick = listener }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { onCameraMoveStarted = listener }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
    }

    fun clear() = markers.clear()

    fun addMarker(options: MarkerOptions): Marker? = Marker(options.position).also(markers::add)

    /**
     * The listener's Boolean is ignored: false neither centres the camera on the marker nor opens
     * its info window, as Google Maps would.
     */
    fun performMarkerClick(marker: Marker) = onMarkerClick?.onMarkerClick(marker)

    fun performMapClick(point: LatLng) = onMapClick?.onMapClick(point)

    /** The user drags the map to [target]. */
    fun performGesture(target: LatLng) {
        onCameraMoveStarted?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE)
        moveCamera(CameraUpdate(target, null))
    }
}
