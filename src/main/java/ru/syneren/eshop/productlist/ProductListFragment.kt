/*
 * Concrete product strip whose serializable Args carry a list type and a single-row flag. The
 * presenter loads ShopApi.productList for that type, and the toolbar title is the type's string
 * resource.
 */
package ru.syneren.eshop.productlist

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.presentation.products.ProductListType
import ru.syneren.eshop.presentation.products.ProductsPresenter
import ru.syneren.eshop.screens.FragmentArgs

/** A strip of the products of a [ProductListType], for another screen to hold. */
class ProductListFragment : ProductLinesFragment<ProductListFragment.Args>() {
    @Serializable
    data class Args(val type: ProductListType, val singleRowItems: Boolean) : FragmentArgs<ProductListFragment>(::ProductListFragment)

    override val serializer: KSerializer<Args> = Args.serializer()
    /**
     * Read from the decoded arguments, so setArgs must have run before setupViews asks for it.
     */
    override val singleRow get() = args.singleRowItems
    override val title: String get() = getString(args.type.titleRes)

    override fun createPresenter() = ProductsPresenter { ShopApi.productList(args.type) }
}
