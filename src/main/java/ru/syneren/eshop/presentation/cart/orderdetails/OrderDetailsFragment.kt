/*
 * Shows one order passed in through serializable fragment arguments. The args carry the CartOrder,
 * the presenter keeps it as its state, and setupViews hands that state to the OrderView in the
 * layout.
 */
package ru.syneren.eshop.presentation.cart.orderdetails

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.entity.shoppingCart.CartOrder
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.StateFragment
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.OrderView

/** An order, with all its fields. */
class OrderDetailsFragment : StateFragment<CartOrder, OrderDetailsFragment.OrderDetailsArgs>() {
    /**
     * Serializable so the whole order travels inside the fragment's arguments; FragmentArgs is
     * given the fragment's constructor.
     */
    @Serializable
    data class OrderDetailsArgs(val order: CartOrder) : FragmentArgs<OrderDetailsFragment>(::OrderDetailsFragment)

    override val layoutRes = R.layout.order_details_fragment
    override val serializer: KSerializer<OrderDetailsArgs> = OrderDetailsArgs.serializer()

    override fun createPresenter() = StatePresenter(args.order)

    /**
     * Needs the created view, because requireView throws when there is none yet.
     */
    override fun setupViews() = requireView().findViewById<OrderView>(R.id.orderView).setOrder(state)
}
