/*
 * A ListAdapter of image addresses, each loaded by Glide into an ImageView that fills the page.
 * Two lists are diffed by string equality, both for identity and for content.
 */
package ru.syneren.eshop.screens.catalog.itemdetails.adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.syneren.eshop.ui.ItemDiffCallback

/** The item's images, one a page; a tap gives the page's position. */
class SliderAdapter(private val onSlideClick: (Int) -> Unit) : ListAdapter<String, SliderAdapter.SlideHolder>(ItemDiffCallback { a, b -> a == b }) {
    class SlideHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    // The click listener is set once for each holder and reads bindingAdapterPosition when tapped,
    // so a page that a diff has moved reports its current index.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SlideHolder(ImageView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }).also { holder -> holder.image.setOnClickListener { onSlideClick(holder.bindingAdapterPosition) } }

    override fun onBindViewHolder(holder: SlideHolder, position: Int) {
        // Glide.with(view) ties the load to the view, so binding a recycled view replaces its
        // earlier request.
        Glide.with(holder.image).load(getItem(position)).into(holder.image)
    }
}
