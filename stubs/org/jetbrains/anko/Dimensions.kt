// Replacement for anko's dimension helpers (anko is not served): the called members only.
package org.jetbrains.anko

import android.content.Context
import android.view.View

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Int): Int = dip(value.toFloat())

fun View.dip(value: Int): Int = context.dip(value)
