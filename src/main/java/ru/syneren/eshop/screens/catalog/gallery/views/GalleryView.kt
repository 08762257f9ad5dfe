/*
 * A FrameLayout that holds a single close button in its top-end corner; callers attach the close
 * action through setOnCloseClick.
 */
package ru.syneren.eshop.screens.catalog.gallery.views

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import ru.eshop.vesna.R

/** The overlay above the gallery's images: a close button. */
class GalleryView(context: Context) : FrameLayout(context) {
    private val closeButton = Button(context).apply { setText(R.string.gallery_close) }

    init {
        // Gravity END puts the button on the right, or on the left in right-to-left layouts.
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun setOnCloseClick(listener: OnClickListener) = closeButton.setOnClickListener(listener)
}
