// Replacement for anko's dimension helpers (anko is not served): the called members only.
package org.jetbrains.anko

import android.view.View

fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
