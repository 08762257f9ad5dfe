/*
 * Shows the user's favorite products in a list or a grid, depending on the view state's layout
 * type, and is driven by ProductsPresenter through the MvpFragment base. The presenter sends
 * products to the view object built in createViewState. That object submits them to the adapter,
 * switches the empty placeholder and sets whether the clear-favorites menu item shows. The menu
 * item's visibility is kept in favoritesVisible, so it comes out right whether the menu or the
 * first product list arrives first. Clearing all favorites asks for confirmation before it reaches
 * the presenter.
 */
package ru.syneren.eshop.catalog.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.snackbar.Snackbar
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import org.jetbrains.anko.dip
import ru.eshop.vesna.R
import ru.syneren.eshop.ProductsLayoutType
import ru.syneren.eshop.ViewIds
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.presentation.products.ProductItemListener
import ru.syneren.eshop.presentation.products.ProductsErrorListener
import ru.syneren.eshop.presentation.products.ProductsPresenter
import ru.syneren.eshop.presentation.products.ProductsView
import ru.syneren.eshop.presentation.products.ProductsViewState
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.ui.catalog.favorites.swipe.SwipeActionCallback
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.products.adapter.ProductListAdapter
import ru.syneren.eshop.products.adapter.ProductGridAdapter
import ru.syneren.eshop.ui.utils.decoration.DividerItemDecoration

class CatalogProductsFavoritesFragment :
        MvpFragment<
            ProductsView,
            ProductsErrorListener,
            ProductsViewState,
            ProductItemListener,
            ProductsPresenter,
            CatalogProductsFavoritesFragment.FavoritesRoute
        >() {

    // Serializable arguments for this screen; they hand the fragment constructor to FragmentArgs
    // so the route can create the fragment.
    @Serializable
    class FavoritesRoute : FragmentArgs<CatalogProductsFavoritesFragment>(::CatalogProductsFavoritesFragment)

    // Assigned only in setupViews, so showProducts must not run before setupViews or the lateinit
    // access throws.
    private lateinit var productsAdapter: ListAdapter<CartItem, *>
    // Holds the wanted visibility of the clear item, because products may arrive before the
    // options menu exists.
    private var favoritesVisible = false
    // Stays null until onCreateOptionsMenu finds the item.
    private var favoritesMenuItem: MenuItem? = null

    override val layoutRes = R.layout.catalog_products_favorites_fragment
    override val backgroundRes = R.drawable.main_back
    override val serializer: KSerializer<FavoritesRoute> = FavoritesRoute.serializer()
    // Throws if read while the fragment has no view or the layout lacks the toolbar id.
    override val toolbar: Toolbar
        get() = view?.findViewById<Toolbar>(ViewIds.toolbar)!!

    private val itemListener: ProductItemListener =
            object : ProductItemListener {
                // Opens the details screen for the clicked id, with an empty list and false as the
                // other arguments.
                override fun onItemClick(catalogItemId: String) {
                    router.navigate(
                            NavigateCommand(
                                    CatalogItemDetailsFragment.Args(catalogItemId, emptyList(), false),
                                    true
                            )
                    )
                }
            }

    private val errorListener: ProductsErrorListener =
            object : ProductsErrorListener {
                override fun onLoadError() {
                    // The snackbar is anchored to the snackRoot view; its action only dismisses it
                    // and does not retry loading.
                    val snackbar =
                            Snackbar.make(
                                            view?.findViewById<View>(ViewIds.snackRoot)!!,
                                            R.string.catalog_error_loading,
                                            Snackbar.LENGTH_LONG
                                    )
                                    .apply {
                                        setAction(R.string.catalog_error_loading_action) {
                                            dismiss()
                                        }
                                    }

                    snackbar.show()
                }
            }

    override fun getListener() = itemListener

    override fun getViewCallbacks() = errorListener

    // Applies the stored flag to the new item, then keeps the item. For example, if showProducts
    // already received three items, the flag is true and the new item appears at once.
    private fun setFavoritesMenuItem(item: MenuItem?) {
        favoritesVisible.also { item?.isVisible = it }.also { favoritesMenuItem = item }
    }

    // Before the menu exists only the flag is stored, and setFavoritesMenuItem applies it later.
    private fun setFavoritesVisible(arg: Boolean) {
        favoritesMenuItem?.run { isVisible = arg }.also { favoritesVisible = arg }
    }

    override fun createPresenter(): ProductsPresenter {
        return ProductsPresenter()
    }

    // Keeps the last list it submitted, so products() returns exactly what the adapter was given.
    override fun createViewState(): ProductsView =
            object : ProductsView {
                private var shownProducts: List<CartItem> = emptyList()

                override fun showProducts(products: List<CartItem>) {
                    productsAdapter.submitList(products)
                    // Placeholder is shown only while there are no favorites
                    view?.findViewById<FrameLayout>(ViewIds.emptyView)!!.visibility =
                            if (products.isEmpty()) View.VISIBLE else View.GONE
                    // An empty list hides the clear item, and a non-empty one shows it.
                    setFavoritesVisible(!products.isEmpty())
                    shownProducts = products
                }

                override fun products(): List<CartItem> = shownProducts
            }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.catalog_products, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // findItem may return null, and the safe calls in setFavoritesMenuItem and
        // setFavoritesVisible tolerate that.
        setFavoritesMenuItem(menu.findItem(R.id.catalog_product_clear_favorites))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState).apply {
            // Without this call the fragment would not take part in the options menu, and the
            // clear item would never appear.
            setHasOptionsMenu(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.catalog_product_clear_favorites -> {
                // context!! throws if the fragment is detached. Only the positive button calls the
                // presenter; the negative one just closes the dialog.
                AlertDialog.Builder(context!!).apply {
                    setTitle(R.string.catalog_favorites_remove_title)
                    setMessage(R.string.catalog_favorites_remove_message)
                    setPositiveButton("Очистить") { _, _ ->
                        presenter.clearFavorites()
                    }
                    setNegativeButton("Отмена") { _, _ -> }
                }.show()
                // Returns true to consume the clear action; any other item returns false so other
                // handlers can take it.
                true
            }
            else -> false
        }
    }

    override fun setupViews() {
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.recyclerView)!!

        // The layout type is read once here and fixes both the layout manager and the adapter for
        // this view.
        when (state.layoutType()) {
            ProductsLayoutType.LIST -> {
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                // Only the list adapter gets the remove-favorite callback; the grid adapter has no
                // per-item removal.
                productsAdapter = ProductListAdapter(
                        state.showPushcartButton(),
                        presenter::onCatalogItemClick,
                        { presenter.onAddInShoppingCartClick(it) },
                        state.selectionEnabled(),
                        presenter::onRemoveFavoriteItem
                )

                recyclerView.adapter = productsAdapter
                // Swipe removal is attached only in the list layout. The cast in onSwiped holds
                // because this branch always sets a ProductListAdapter.
                ItemTouchHelper(object : SwipeActionCallback() {
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        (recyclerView.adapter as ProductListAdapter).swipeRemoveAt(viewHolder.adapterPosition)
                    }
                }).attachToRecyclerView(recyclerView)
            }

            ProductsLayoutType.GRID -> {
                // A grid of two columns.
                recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
                productsAdapter = ProductGridAdapter(
                        state.showPushcartButton(),
                        presenter::onCatalogItemClick,
                        presenter::onAddInShoppingCartClick,
                        state.selectionEnabled()
                )
                recyclerView.adapter = productsAdapter
            }
        }

        recyclerView.addItemDecoration(
                DividerItemDecoration(
                        dividerColor = ContextCompat.getColor(recyclerView.context, R.color.dividerColor40),
                        dividerThickness = recyclerView.context.dip(0.5f),
                        // In the grid, no divider is drawn for the item at position itemCount - 2
                        lastItemPredicate = { position, _ ->
                            when (state.layoutType()) {
                                ProductsLayoutType.LIST -> true
                                // For example, with 6 items the item at position 4 gets no
                                // divider, while every item in the list layout does.
                                ProductsLayoutType.GRID -> position != recyclerView.adapter!!.itemCount - 2
                            }
                        }
                )
        )
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }
}
