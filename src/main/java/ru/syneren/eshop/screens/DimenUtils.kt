/*
 * Fragment helpers that turn dp into pixels by the display density and hide the soft keyboard from
 * the fragment's window.
 */
package ru.syneren.eshop.screens

import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

object DimenUtils {
    fun dpToPx(fragment: Fragment, dp: Int): Int = dpToPx(fragment, dp.toFloat())

    /**
     * The product is truncated, not rounded: 10 dp at density 2.75 gives 27.5, which becomes 27
     * px.
     */
    fun dpToPx(fragment: Fragment, dp: Float): Int = (dp * fragment.resources.displayMetrics.density).toInt()
}

fun Fragment.dpToPx(dp: Int) = DimenUtils.dpToPx(this, dp)

fun Fragment.hideKeyboard() {
    // Does nothing while the fragment has no view.
    view?.let { requireContext().getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(it.windowToken, 0) }
}
