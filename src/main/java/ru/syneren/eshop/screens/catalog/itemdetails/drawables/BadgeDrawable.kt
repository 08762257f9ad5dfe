package ru.syneren.eshop.screens.catalog.itemdetails.drawables

import android.graphics.drawable.GradientDrawable

/** A badge's background: a rectangle of [color] with corners of [radius]. */
class BadgeDrawable(color: Int, radius: Float) : GradientDrawable() {
    init {
        setColor(color)
        cornerRadius = radius
    }
}
