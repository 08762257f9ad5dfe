/*
 * Base screen that lays out a presenter's products in a RecyclerView as a list, a two-column grid
 * or a horizontal strip, and sends their clicks back to the presenter. setupViews picks the
 * adapter and the layout manager from the state's layout type and from singleRow. The ProductsView
 * it creates pushes each product list into that adapter and hides the whole screen when the list
 * is empty. The listener turns an item click into navigation to the item's details. The adapter is
 * only set in setupViews, and MvpFragment runs that before it attaches the presenter, which is
 * what first calls showProducts.
 */
package ru.syneren.eshop.productlist

import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.eshop.vesna.R
import ru.syneren.eshop.ProductsLayoutType
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.presentation.products.ProductItemListener
import ru.syneren.eshop.presentation.products.ProductsErrorListener
import ru.syneren.eshop.presentation.products.ProductsPresenter
import ru.syneren.eshop.presentation.products.ProductsView
import ru.syneren.eshop.presentation.products.ProductsViewState
import ru.syneren.eshop.products.adapter.ProductGridAdapter
import ru.syneren.eshop.products.adapter.ProductListAdapter
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand

/**
 * Products from the server under a [title] (hidden with no products): in the layout of the setting, or in
 * one row when [singleRow]; a row opens the item's details, the cart button puts one more into the cart.
 */
abstract class ProductLinesFragment<ARGS : FragmentArgs<*>> :
    MvpFragment<ProductsView, ProductsErrorListener, ProductsViewState, ProductItemListener, ProductsPresenter, ARGS>() {
    override val layoutRes = R.layout.product_list_fragment
    /**
     * A single row overrides the layout setting: it always uses the grid adapter inside a
     * horizontal LinearLayoutManager.
     */
    protected open val singleRow = false
    protected abstract val title: String
    /**
     * Assigned only in setupViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ListAdapter<CartItem, *>

    override fun setupViews() {
        val list = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The list layout is used only when the setting asks for LIST and the screen is not a
        // single row; every other case gets grid cells.
        val isList = state.layoutType() == ProductsLayoutType.LIST && !singleRow
        // Both adapters get the same item-click and add-to-cart handlers from the presenter; the
        // list adapter also takes a trailing lambda, which here does nothing.
        adapter = if (isList) ProductListAdapter(true, presenter::onCatalogItemClick, presenter::onAddInShoppingCartClick, true) {}
        else ProductGridAdapter(true, presenter::onCatalogItemClick, presenter::onAddInShoppingCartClick, true)
        list.layoutManager = when {
            singleRow -> object : LinearLayoutManager(requireContext(), HORIZONTAL, false) {
                // Every child is forced to 2/5 of the RecyclerView's width, so a 1080 px list
                // gives 432 px items and two and a half fit on screen; returning true accepts the
                // params once the width has been rewritten.
                override fun checkLayoutParams(params: RecyclerView.LayoutParams) = true.also { params.width = width * 2 / 5 }
            }
            isList -> LinearLayoutManager(requireContext())
            else -> GridLayoutManager(requireContext(), 2)
        }
        list.adapter = adapter
        // The title is read here, after arguments exist, because subclasses may build it from
        // args.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = title
    }

    override fun createViewState() = object : ProductsView {
        override fun showProducts(products: List<CartItem>) {
            adapter.submitList(products)
            // An empty list hides the fragment's root view (GONE), so an empty strip inside
            // another screen takes up no space.
            requireView().isVisible = products.isNotEmpty()
        }

        // ListAdapter diffs a submitted list in the background, so this can lag behind the last
        // list passed to showProducts.
        override fun products(): List<CartItem> = adapter.currentList
    }

    override fun getViewCallbacks() = object : ProductsErrorListener {
        // Any load error reported by the presenter shows a long toast; nothing is retried.
        override fun onLoadError() = Toast.makeText(requireContext(), R.string.catalog_error_loading, Toast.LENGTH_LONG).show()
    }

    override fun getListener() = object : ProductItemListener {
        // Details are opened by the item id and added to the back stack, so Back returns to this
        // list.
        override fun onItemClick(catalogItemId: String) =
            router.navigate(NavigateCommand(CatalogItemDetailsFragment.Args(catalogItemId, emptyList(), false), true))
    }
}
