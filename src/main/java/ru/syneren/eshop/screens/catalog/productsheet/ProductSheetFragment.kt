package ru.syneren.eshop.screens.catalog.productsheet

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.ProductGalleryFactory
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.MvpPresenter
import ru.syneren.eshop.screens.catalog.itemdetails.adapters.ProductImagePagerAdapter

/** The product's description and attributes, one under the other. */
class ProductSheetFragment :
    MvpFragment<Unit, Unit, CatalogItemWithRemains, Unit, ProductSheetFragment.SheetPresenter, ProductSheetFragment.Args>() {

    @Serializable
    data class Args(val product: CatalogItemWithRemains) : FragmentArgs<ProductSheetFragment>(::ProductSheetFragment)

    class SheetPresenter(override val state: CatalogItemWithRemains) : MvpPresenter<Unit, Unit, CatalogItemWithRemains, Unit>()

    override val layoutRes = R.layout.product_sheet_fragment
    override val backgroundRes = R.drawable.main_back
    override val serializer: KSerializer<Args> = Args.serializer()
    override val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)

    override fun createPresenter() = SheetPresenter(args.product)

    override fun createViewState() = Unit

    override fun getViewCallbacks() = Unit

    override fun getListener() = Unit

    override fun setupViews() {
        toolbar.title = state.name
        requireView().findViewById<RecyclerView>(R.id.sheetPages).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ProductImagePagerAdapter(ProductGalleryFactory.create(state))
        }
    }
}
