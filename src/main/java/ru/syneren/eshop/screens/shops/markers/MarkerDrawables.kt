package ru.syneren.eshop.screens.shops.markers

import com.google.android.gms.maps.model.BitmapDescriptor

/** A shop's marker icons: a marker, or a pin when it is selected, each plain or for a favourite shop. */
class MarkerDrawables(
    private val normal: BitmapDescriptor,
    private val favorites: BitmapDescriptor,
    private val pinNormal: BitmapDescriptor,
    private val pinFavorites: BitmapDescriptor
) {
    fun icon(isSelected: Boolean, isFavorites: Boolean) = when {
        isSelected -> if (isFavorites) pinFavorites else pinNormal
        else -> if (isFavorites) favorites else normal
    }
}
