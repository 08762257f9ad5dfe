/*
 * Lists orders on the shared text-list screen. load fetches them from the API, text turns each one
 * into a one-line label, and a click opens the details screen with the order itself as its
 * arguments.
 */
package ru.syneren.eshop.presentation.cart.orders

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.entity.shoppingCart.CartOrder
import ru.syneren.eshop.presentation.cart.orderdetails.OrderDetailsFragment
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.screens.TextListFragment

/** The orders, newest first, a row each; a row opens the order. */
class OrdersListFragment : TextListFragment<CartOrder, OrdersListFragment.Args>() {
    /**
     * Has no fields, because the list needs nothing passed in.
     */
    @Serializable
    class Args : FragmentArgs<OrdersListFragment>(::OrdersListFragment)

    override val serializer: KSerializer<Args> = Args.serializer()
    override val titleRes = R.string.orders_title

    override fun load() = ShopApi.orders()

    /**
     * For example, number 105 with status Paid reads "№105, Paid".
     */
    override fun text(row: CartOrder) = "№${row.number}, ${row.status}"

    /**
     * Passes the whole order, so the details screen shows it from its arguments.
     */
    override fun onRowClick(row: CartOrder) = router.navigate(NavigateCommand(OrderDetailsFragment.OrderDetailsArgs(row), true))
}
