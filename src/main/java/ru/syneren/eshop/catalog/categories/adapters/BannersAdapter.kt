/*
 * Binds banner cards in a list adapter that diffs banners by id, loading each image with Glide and
 * routing taps on the card and on its action button to the two callbacks given.
 */
package ru.syneren.eshop.catalog.categories.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.eshop.vesna.R
import ru.syneren.eshop.model.banners.Banner
import ru.syneren.eshop.ui.ItemDiffCallback

/** A card a banner: its image, the title and the "position / count" indicator when visible, and its action button. */
class BannersAdapter(
    private val onClick: (Banner) -> Unit,
    private val onActionClick: (Banner) -> Unit,
    private val titleVisible: Boolean,
    private val indicatorVisible: Boolean
) : ListAdapter<Banner, BannersAdapter.BannerHolder>(ItemDiffCallback { a, b -> a.id == b.id }) {
    // Holds no view references, so each bind looks the children up by id again.
    class BannerHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BannerHolder(LayoutInflater.from(parent.context).inflate(R.layout.catalog_banner_item, parent, false))

    override fun onBindViewHolder(holder: BannerHolder, position: Int) {
        val banner = getItem(position)
        val view = holder.itemView
        /**
         * Listeners are set on every bind, so a recycled card calls back with the banner at its
         * current position.
         */
        view.setOnClickListener { onClick(banner) }
        /**
         * Glide clears the earlier request into the same ImageView, so a reused card does not show
         * the previous banner's image once this load starts.
         */
        Glide.with(view).load(banner.image).into(view.findViewById(R.id.bannerImage))
        view.findViewById<TextView>(R.id.bannerTitle).apply { text = banner.title; isVisible = titleVisible }
        /**
         * Position is zero-based: the third of five banners shows "3 / 5".
         */
        view.findViewById<TextView>(R.id.bannerIndicator).apply { text = "${position + 1} / $itemCount"; isVisible = indicatorVisible }
        view.findViewById<TextView>(R.id.bannerAction).apply {
            text = banner.actionTitle
            // Hidden when the banner has no action title, though the click listener is still set.
            isVisible = banner.actionTitle != null
            setOnClickListener { onActionClick(banner) }
        }
    }
}
