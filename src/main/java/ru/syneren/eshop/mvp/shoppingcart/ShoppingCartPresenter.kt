/*
 * Drives the shopping cart screen. On attach it loads the cart and the latest order from ShopApi,
 * and each quantity change or clearing writes to the server, then fetches the whole cart again
 * before showing it. The screen gets results through the view, dialogs through the callbacks and
 * navigation through the listener; when one of them is null, calls to it are skipped.
 * state.isLoading goes true on a refresh and false again in show or onLoadError.
 */
package ru.syneren.eshop.mvp.shoppingcart

import ru.syneren.eshop.OrderField
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.cart.Cart
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.entity.shoppingCart.CartOrder
import ru.syneren.eshop.screens.MvpPresenter

interface ShoppingCartView {
    var isRefreshing: Boolean
    var totalPrice: Float
    var order: CartOrder?
    var products: List<CartItem>
}

/** The latest order's [fields] the cart may show, and whether the cart is loading. */
class ShoppingCartState(val fields: List<OrderField> = OrderField.values().toList(), var isLoading: Boolean = false)

interface ShoppingCartViewCallbacks {
    fun onCartChanged()
    fun hasOrderCreationAlert(): Boolean
    fun showClearCartDialog()
    fun showOrderCreationAlert()
}

interface ShoppingCartListener {
    fun onRecentOrderClicked(recentOrder: CartOrder)
    fun onAllOrdersClicked()
    fun onOrderCreationClicked(products: List<CartItem>, total: Float)
    fun onProductDetailsClicked(catalogItemId: String, selectedEntries: List<SelectedEntry>)
}

/** The cart's lines and total, the latest order above them; lines change by one (1 to 99), go by a swipe or all at once. */
class ShoppingCartPresenter : MvpPresenter<ShoppingCartView, ShoppingCartViewCallbacks, ShoppingCartState, ShoppingCartListener>() {
    /**
     * Shared with the screen, which reads isLoading from it.
     */
    override val state = ShoppingCartState()
    /**
     * The cart last shown; confirmOrderCreation passes its lines and total, so it must stay what
     * the screen displays.
     */
    private var cart = Cart(emptyList(), 0f)
    private var order: CartOrder? = null

    /**
     * Every attach reloads, so coming back to the screen shows the server's current cart.
     */
    override fun onAttach() = onRefresh()

    /** Leaving the screen cancels a load: the lines' buttons are enabled when it is built again. */
    override fun detach() {
        state.isLoading = false
        super.detach()
    }

    fun onRefresh() {
        state.isLoading = true
        view?.isRefreshing = true
        // Both requests run in one io call, so the order and the lines are shown together from a
        // single result.
        io({ ShopApi.cart() to ShopApi.latestOrder() }) { (cart, order) ->
            this.order = order
            view?.order = order
            show(cart)
        }
    }

    /**
     * At 99, quantityChangedBy gives 99 again, so change sends nothing; reducing at 1 likewise
     * stays at 1, and the buttons never take a line to 0.
     */
    fun increaseItemQuantity(item: CartItem) = change(item, item.quantityChangedBy(1))

    fun reduceItemQuantity(item: CartItem) = change(item, item.quantityChangedBy(-1))

    /**
     * Asks for quantity 0, which the buttons' 1 to 99 range never reaches; nothing is sent if the
     * line already has quantity 0.
     */
    fun swipeToDelete(item: CartItem) = change(item, 0)

    fun onClearAllClicked() {
        callbacks?.showClearCartDialog()
    }

    /**
     * Fetches the cart after clearing rather than showing an empty one locally, so the total comes
     * from the server.
     */
    fun clearAll() = io({ ShopApi.clearCart(); ShopApi.cart() }, ::show)

    fun onTotalClicked() {
        // Without callbacks attached, nothing happens, not even order creation.
        val callbacks = callbacks ?: return
        if (callbacks.hasOrderCreationAlert()) callbacks.showOrderCreationAlert() else confirmOrderCreation()
    }

    fun confirmOrderCreation() {
        listener?.onOrderCreationClicked(cart.items, cart.totalPrice)
    }

    fun onProductPressed(item: CartItem) {
        listener?.onProductDetailsClicked(item.catalogItem.id, item.catalogItem.selectedEntries)
    }

    fun onOrderClicked() {
        order?.let { listener?.onRecentOrderClicked(it) }
    }

    fun onAllOrdersClicked() {
        listener?.onAllOrdersClicked()
    }

    private fun change(item: CartItem, quantity: Int) {
        // The returned line is not used; the whole cart is fetched again, so the total and other
        // lines match the server. This path does not set isLoading.
        if (quantity != item.quantity) io({ ShopApi.setCartQuantity(item.catalogItem.id, quantity); ShopApi.cart() }, ::show)
    }

    private fun show(cart: Cart) {
        this.cart = cart
        state.isLoading = false
        view?.isRefreshing = false
        view?.products = cart.items
        view?.totalPrice = cart.totalPrice
        // Runs after the view already has the new lines and total.
        callbacks?.onCartChanged()
    }

    /**
     * Clears the loading flags but keeps the last cart and order on screen.
     */
    override fun onLoadError() {
        state.isLoading = false
        view?.isRefreshing = false
    }
}
