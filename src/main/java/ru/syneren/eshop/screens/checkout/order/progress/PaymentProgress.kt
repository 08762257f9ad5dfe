/*
 * Adds a dimming overlay with a centred spinner over the current activity's content view, and
 * removes it again. The overlay is found by its tag.
 */
package ru.syneren.eshop.screens.checkout.order.progress

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import ru.syneren.eshop.App

private const val TAG = "paymentProgress"

/** Covers the current screen of [app] with a progress until [hidePaymentProgress]. */
fun showPaymentProgress(app: App) {
    // With no current activity, nothing is shown.
    val content = app.currentActivity?.findViewById<ViewGroup>(android.R.id.content) ?: return
    // An overlay is already there, so repeated calls still add only one.
    if (content.findViewWithTag<FrameLayout>(TAG) != null) return
    content.addView(FrameLayout(content.context).apply {
        tag = TAG
        // Being clickable, the overlay takes the touches, so the screen below it cannot be used.
        isClickable = true
        setBackgroundColor(0x66000000)
        addView(ProgressBar(context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    })
}

fun hidePaymentProgress(app: App) {
    val content = app.currentActivity?.findViewById<ViewGroup>(android.R.id.content) ?: return
    content.findViewWithTag<FrameLayout>(TAG)?.let(content::removeView)
}
