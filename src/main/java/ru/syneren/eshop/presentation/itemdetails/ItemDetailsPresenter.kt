/*
 * Presents a product's detail screen. load fetches the item for an id and its chosen property
 * values, marks it viewed, fetches its cart line and favourite flag, and then fills the view. The
 * loaded product is kept, so sharing, the gallery, the favourite mark, cart changes and property
 * switches all act on the variant on screen. Reattaching reloads that variant. cartQuantity
 * mirrors the server's line so that plus and minus can send an absolute quantity.
 */
package ru.syneren.eshop.presentation.itemdetails

import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.ProductGallery
import ru.syneren.eshop.domain.catalog.ProductGalleryFactory
import ru.syneren.eshop.domain.catalog.ProductProperty
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.screens.MvpPresenter

interface ItemDetailsView {
    var isLoading: Boolean
    var selectableProperties: List<ProductProperty>
    var selectedProperty: ProductProperty?
    var product: CatalogItemWithRemains?
    var isFavorite: Boolean
    var cartItem: CartItem?
}

/** What the screen shows ([hasPrice], [hasAvailability]); [isInCart] when it was opened from the cart. */
class ItemDetailsState(val isInCart: Boolean, val hasPrice: Boolean = true, val hasAvailability: Boolean = true)

interface ItemDetailsGalleryActions {
    fun loadProductLink(product: CatalogItemWithRemains?, androidShortLink: String?, longLink: String)
    fun showProductNotFound()
    fun showGallery(gallery: ProductGallery, position: Int)
    fun showLoadError()
}

interface ItemDetailsProductActions {
    fun onBackClick()
    fun onProductClick(product: CatalogItemWithRemains)
}

/** Loads the item (or its variant), its cart line and favourite mark. */
class ItemDetailsPresenter(
    private val catalogItemId: String,
    private val selectedEntries: List<SelectedEntry>,
    isFromShoppingCart: Boolean
) : MvpPresenter<ItemDetailsView, ItemDetailsGalleryActions, ItemDetailsState, ItemDetailsProductActions>() {
    override val state = ItemDetailsState(isInCart = isFromShoppingCart)
    /**
     * Null until the first successful load; every action that reads it does nothing while it is
     * null.
     */
    private var product: CatalogItemWithRemains? = null
    private var cartQuantity = 0

    /**
     * After a switch to another variant, its own id and entries are used, not the constructor's.
     */
    override fun onAttach() = load(product?.id ?: catalogItemId, product?.selectedEntries ?: selectedEntries)

    fun onFavoriteChanged(isFavorite: Boolean) {
        val item = product ?: return
        // The result is ignored, and the view's favourite mark is not rewritten here.
        io({ ShopApi.setFavorite(item.id, isFavorite) }) {}
    }

    fun onShareClick() {
        val item = product ?: return
        // item is captured before the call, so the link belongs to the product shown when share
        // was tapped.
        io({ ShopApi.productLinks(item.id) }) { callbacks?.loadProductLink(item, it.androidShortLink, it.longLink) }
    }

    fun onSlideClick(position: Int) {
        product?.let { callbacks?.showGallery(ProductGalleryFactory.create(it), position) }
    }

    fun onSelectablePropertyClick(property: ProductProperty) {
        // Opens the sheet of this property's values; onPropertyValueSelected closes it again by
        // setting null.
        view?.selectedProperty = property
    }

    /** The buyer chose [valueId] for [propertyId] in the sheet: the variant with it is loaded. */
    fun onPropertyValueSelected(propertyId: String, valueId: String) {
        view?.selectedProperty = null
        val item = product ?: return
        // Only the entry for propertyId changes. For example, size=M, colour=red with colour set
        // to blue becomes size=M, colour=blue.
        load(item.id, item.selectedEntries.map { if (it.propertyId == propertyId) SelectedEntry(propertyId, valueId) else it })
    }

    fun onDescriptionClick() {
        product?.let { listener?.onProductClick(it) }
    }

    /**
     * Adds one, the same as the plus button; from 0 this sends 1.
     */
    fun onPushcartClick() = changeQuantity(1)

    fun onIncreaseClick() = changeQuantity(1)

    fun onDecreaseClick() = changeQuantity(-1)

    private fun load(id: String, entries: List<SelectedEntry>) {
        view?.isLoading = true
        io({
            // The chain stops at the first null. A missing item skips markViewed and the other two
            // calls, and the result is null.
            ShopApi.item(id, entries)?.also { ShopApi.markViewed(it.id) }?.let { Triple(it, ShopApi.cartItem(it.id), ShopApi.isFavorite(it.id)) }
        }) { loaded ->
            view?.isLoading = false
            if (loaded == null) {
                callbacks?.showProductNotFound()
                // When nothing has been shown yet, the screen closes. When a chosen variant is
                // missing, the previous product stays on screen.
                if (product == null) listener?.onBackClick()
                return@io
            }
            product = loaded.first
            view?.apply {
                product = loaded.first
                selectableProperties = loaded.first.properties
                isFavorite = loaded.third
            }
            showCartItem(loaded.second)
        }
    }

    private fun changeQuantity(change: Int) {
        val item = product ?: return
        // Sends the new absolute quantity, clamped at 0: 1 with −1 gives 0, and 0 with −1 also
        // gives 0. The line the server returns then replaces cartQuantity.
        io({ ShopApi.setCartQuantity(item.id, maxOf(0, cartQuantity + change)) }) { showCartItem(it) }
    }

    private fun showCartItem(cartItem: CartItem) {
        cartQuantity = cartItem.quantity
        view?.cartItem = cartItem
    }

    override fun onLoadError() {
        view?.isLoading = false
        callbacks?.showLoadError()
    }
}
