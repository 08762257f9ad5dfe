package ru.syneren.eshop.screens

import androidx.fragment.app.Fragment

object DimenUtils {
    fun dpToPx(fragment: Fragment, dp: Int): Int = dpToPx(fragment, dp.toFloat())

    fun dpToPx(fragment: Fragment, dp: Float): Int = (dp * fragment.resources.displayMetrics.density).toInt()
}

fun Fragment.dpToPx(dp: Int) = DimenUtils.dpToPx(this, dp)
