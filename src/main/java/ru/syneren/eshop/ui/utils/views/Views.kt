/*
 * Sets a view's elevation from whole pixels through ViewCompat.
 */
package ru.syneren.eshop.ui.utils.views

import android.view.View
import androidx.core.view.ViewCompat

fun View.elevate(elevation: Int) = ViewCompat.setElevation(this, elevation.toFloat())
