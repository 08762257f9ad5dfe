// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model): the called members only.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Values are kept as given, unlike Google Maps' LatLng, which clamps latitude to ±90 and wraps
 * longitude into −180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "No included points" }
            return LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }), LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set

    fun position(point: LatLng) = apply { position = point }
}

class Marker internal constructor(val position: LatLng) {
    var tag: Any? = null
    var icon: BitmapDescriptor? = null
        private set

    fun setIcon(descriptor: BitmapDescriptor?) { icon = descriptor }
}
