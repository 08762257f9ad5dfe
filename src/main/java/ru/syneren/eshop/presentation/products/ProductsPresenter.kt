package ru.syneren.eshop.presentation.products

import ru.syneren.eshop.ProductsLayoutType
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.cart.replacing
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.screens.MvpPresenter

interface ProductsView {
    fun showProducts(products: List<CartItem>)
    fun products(): List<CartItem>
}

interface ProductsErrorListener {
    fun onLoadError()
}

interface ProductItemListener {
    fun onItemClick(catalogItemId: String)
}

/** How a product list shows its rows: the layout of the setting, with the cart button marking the lines in the cart. */
class ProductsViewState(private val layoutType: ProductsLayoutType = ProductsLayoutType.fromSettings()) {
    fun layoutType() = layoutType
    fun showPushcartButton() = true
    fun selectionEnabled() = true
}

/** The favourites, or the products of [source]: remove a favourite, clear them, put one into the cart. */
class ProductsPresenter(private val source: () -> List<CartItem> = ShopApi::favorites) :
    MvpPresenter<ProductsView, ProductsErrorListener, ProductsViewState, ProductItemListener>() {
    override val state = ProductsViewState()

    override fun onAttach() = load(source)

    fun clearFavorites() = load { ShopApi.clearFavorites(); source() }

    fun onRemoveFavoriteItem(item: CatalogItemWithRemains) = load { ShopApi.setFavorite(item.id, false); source() }

    fun onCatalogItemClick(item: CatalogItemWithRemains) {
        listener?.onItemClick(item.id)
    }

    fun onAddInShoppingCartClick(item: CatalogItemWithRemains) {
        val line = view?.products()?.find { it.catalogItem.id == item.id } ?: return
        io({ ShopApi.addToCart(line) }) { view?.run { showProducts(products().replacing(it)) } }
    }

    private fun load(work: () -> List<CartItem>) = io(work) { view?.showProducts(it) }

    override fun onLoadError() {
        callbacks?.onLoadError()
    }
}
