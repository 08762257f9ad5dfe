/*
 * Sets a TextView's text colour from a colour resource, resolved through the view's own context.
 */
package ru.syneren.eshop.screens.cart.ordercreation.utils

import android.widget.TextView
import androidx.core.content.ContextCompat

object ViewColorUtils {
    @JvmStatic
    fun setTextColorRes(view: TextView, colorRes: Int) = view.setTextColor(ContextCompat.getColor(view.context, colorRes))
}
