/*
 * Shows a product as a scrolling list. The toolbar carries the product's name, and the gallery
 * tabs built from the product become pages stacked one under another. The product arrives in the
 * serialized args and becomes the screen state, which setupViews reads.
 */
package ru.syneren.eshop.screens.catalog.productsheet

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.ProductGalleryFactory
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.StateFragment
import ru.syneren.eshop.screens.catalog.itemdetails.adapters.ProductImagePagerAdapter

/** The product's description and attributes, one under the other. */
class ProductSheetFragment : StateFragment<CatalogItemWithRemains, ProductSheetFragment.Args>() {

    @Serializable
    data class Args(val product: CatalogItemWithRemains) : FragmentArgs<ProductSheetFragment>(::ProductSheetFragment)

    override val layoutRes = R.layout.product_sheet_fragment
    override val serializer: KSerializer<Args> = Args.serializer()

    override fun createPresenter() = StatePresenter(args.product)

    override fun setupViews() {
        toolbar.title = state.name
        requireView().findViewById<RecyclerView>(R.id.sheetPages).apply {
            layoutManager = LinearLayoutManager(context)
            // WRAP_CONTENT gives each page the height of its own text, so the description and the
            // attributes sit one under the other instead of each filling the screen.
            adapter = ProductImagePagerAdapter(ProductGalleryFactory.create(state), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
