/*
 * Shows a board's products as a product list screen, with its arguments read through
 * Args.serializer and its presenter loading the lines from the server's board endpoint for
 * catalogBoardId.
 */
package ru.syneren.eshop.boards.board

import androidx.appcompat.widget.Toolbar
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.presentation.products.ProductsPresenter
import ru.syneren.eshop.productlist.ProductLinesFragment
import ru.syneren.eshop.screens.FragmentArgs

/** The products of a board, under its [Args.title] (a plain "board" title when it is not known). */
class CatalogBoardFragment : ProductLinesFragment<CatalogBoardFragment.Args>() {
    @Serializable
    data class Args(val catalogBoardId: String, val title: String?, val isBackArrowShown: Boolean) : FragmentArgs<CatalogBoardFragment>(::CatalogBoardFragment)

    override val serializer: KSerializer<Args> = Args.serializer()
    override val backgroundRes = R.drawable.main_back
    /**
     * Looked up through requireView on each access, so reading it before the view exists or after
     * it is destroyed throws.
     */
    override val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
    override val title: String get() = args.title ?: getString(R.string.catalog_board)

    override fun isBackArrowShown() = args.isBackArrowShown

    /**
     * The lambda reads args and makes the blocking network call each time the presenter runs it.
     */
    override fun createPresenter() = ProductsPresenter { ShopApi.boardProducts(args.catalogBoardId) }
}
