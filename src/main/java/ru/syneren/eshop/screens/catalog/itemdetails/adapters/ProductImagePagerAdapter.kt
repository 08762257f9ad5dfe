/*
 * Shows each tab of a ProductGallery as one padded TextView page. A description tab shows its
 * text, and an attributes tab shows its attributes joined as "name: value" lines. The page height
 * is set in the constructor, so the same adapter can fill a pager or, with WRAP_CONTENT, stack its
 * pages in a list.
 */
package ru.syneren.eshop.screens.catalog.itemdetails.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip
import ru.syneren.eshop.domain.catalog.AttributesTab
import ru.syneren.eshop.domain.catalog.DescriptionTab
import ru.syneren.eshop.domain.catalog.ProductGallery

/** The gallery's pages: the description, and the attributes a line each; [pageHeight] fills the pager unless given. */
class ProductImagePagerAdapter(private val gallery: ProductGallery, private val pageHeight: Int = ViewGroup.LayoutParams.MATCH_PARENT) : RecyclerView.Adapter<ProductImagePagerAdapter.PageHolder>() {
    class PageHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The count and the lookups by position go straight to the gallery.
     */
    override fun getItemCount() = gallery.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight)
        setPadding(dip(16), dip(16), dip(16), dip(16))
    })

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // For example, an attribute named Colour with the value Red becomes the line "Colour:
        // Red"; each attribute after it goes on a new line.
        holder.text.text = when (val tab = gallery[position]) {
            is DescriptionTab -> tab.description
            is AttributesTab -> tab.attributes.joinToString("\n") { "${it.name}: ${it.value}" }
        }
    }
}
