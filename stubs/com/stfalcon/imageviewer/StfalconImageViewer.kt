// Replacement for the image viewer library (not served): a full-screen dialog that pages through
// the images, with an overlay view above them. Only the called members.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

class StfalconImageViewer<T> private constructor(builder: Builder<T>) {
    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        val pager = ViewPager2(builder.context)
        pager.setBackgroundColor(builder.backgroundColor)
        pager.setPageTransformer(MarginPageTransformer(builder.imagesMargin))
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = builder.images.size

            // Pages are plain ImageViews with no pinch zoom, and nothing closes on a swipe, unlike
            // the library's viewer, which does both.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
                builder.imageLoader(holder.itemView as ImageView, builder.images[position])
        }
        pager.setCurrentItem(builder.startPosition, false)
        dialog.setContentView(FrameLayout(builder.context).apply {
            addView(pager)
            builder.overlayView?.let { addView(it) }
        })
        if (!builder.hiddenStatusBar) dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    /**
     * Only these builder options exist; the library's dismiss and image-change listeners, for
     * example, are absent.
     */
    class Builder<T>(context: Context?, internal val images: List<T>, internal val imageLoader: (ImageView, T) -> Unit) {
        internal val context = context!!
        internal var hiddenStatusBar = true
        internal var backgroundColor = 0
        internal var imagesMargin = 0
        internal var startPosition = 0
        internal var overlayView: View? = null

        fun withHiddenStatusBar(hidden: Boolean) = apply { hiddenStatusBar = hidden }
        fun withBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun withImagesMargin(marginPx: Int) = apply { imagesMargin = marginPx }
        fun withStartPosition(position: Int) = apply { startPosition = position }
        fun withOverlayView(view: View) = apply { overlayView = view }
        fun build() = StfalconImageViewer(this)
    }
}
