/*
 * Shows the shopping cart: the presenter pushes state through the view-state object, whose setters
 * write straight into the layout, and user actions from the menu, list, swipes, refresh and clicks
 * are forwarded to the presenter. The presenter calls back through productListener to navigate to
 * other screens and through adapterListener for dialogs and list redraws. The products setter and
 * onCartChanged use shoppingCartAdapter, which is assigned only in setupViews, so neither may run
 * before setupViews. Two product-list child fragments, recent items and recommendations, are
 * embedded once into their containers.
 */
package ru.syneren.eshop.shoppingcart

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.DecimalFormat
import kotlinx.serialization.Serializable
import org.jetbrains.anko.dip
import ru.eshop.vesna.R
import ru.syneren.eshop.OrderField
import ru.syneren.eshop.ViewIds
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.entity.shoppingCart.CartOrder
import ru.syneren.eshop.presentation.products.ProductListType
import ru.syneren.eshop.mvp.shoppingcart.ShoppingCartListener
import ru.syneren.eshop.mvp.shoppingcart.ShoppingCartPresenter
import ru.syneren.eshop.mvp.shoppingcart.ShoppingCartState
import ru.syneren.eshop.mvp.shoppingcart.ShoppingCartView
import ru.syneren.eshop.mvp.shoppingcart.ShoppingCartViewCallbacks
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.presentation.cart.main.adapter.CartAdapter
import ru.syneren.eshop.presentation.cart.main.swipe.SwipeCallback
import ru.syneren.eshop.cart.ordercreation.OrderCreationFragment
import ru.syneren.eshop.presentation.cart.orderdetails.OrderDetailsFragment
import ru.syneren.eshop.presentation.cart.orders.OrdersListFragment
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.productlist.ProductListFragment
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.OrderView
import ru.syneren.eshop.ui.utils.decoration.DividerItemDecoration

class ShoppingCartFragment : MvpFragment<ShoppingCartView, ShoppingCartViewCallbacks, ShoppingCartState, ShoppingCartListener, ShoppingCartPresenter, ShoppingCartFragment.Args>() {

    /**
     * Has no fields; the constructor reference is the factory that creates the fragment, and the
     * serializer below encodes these args.
     */
    @Serializable
    class Args : FragmentArgs<ShoppingCartFragment>(::ShoppingCartFragment)

    override val layoutRes: Int = R.layout.shopping_cart_fragment

    /**
     * Reading it before setupViews throws UninitializedPropertyAccessException. Each setupViews
     * call replaces it with a new adapter.
     */
    private lateinit var shoppingCartAdapter: CartAdapter

    // Set once the user has scrolled the cart, so a new order no longer scrolls it back to the top
    private var scrolledToBottom = false

    /**
     * Each list fragment is made once per instance and gets its args through `setArgs` before it is
     * added. Keeping the instance lets setupViews check whether it is already attached.
     */
    private val recentFragment: ProductListFragment = ProductListFragment.Args(ProductListType.RECENT, singleRowItems = true).let { args ->
        val fragment = args.factory.invoke()
        fragment.setArgs(args)
        fragment
    }

    private val recommendationsFragment: ProductListFragment = ProductListFragment.Args(ProductListType.RECOMMENDATIONS, singleRowItems = true).let { args ->
        val fragment = args.factory.invoke()
        fragment.setArgs(args)
        fragment
    }

    /**
     * Navigation requests from the presenter; each one builds the target screen's args and pushes
     * them through the router.
     */
    private val productListener = object : ShoppingCartListener {
        override fun onRecentOrderClicked(recentOrder: CartOrder) {
            router.navigate(NavigateCommand(OrderDetailsFragment.OrderDetailsArgs(recentOrder), true))
        }

        override fun onAllOrdersClicked() {
            router.navigate(NavigateCommand(OrdersListFragment.Args(), true))
        }

        override fun onOrderCreationClicked(products: List<CartItem>, total: Float) {
            // The price comes from the view state, not from `total`, and falls back to 0 when
            // there is no view state.
            router.navigate(NavigateCommand(OrderCreationFragment.Args(viewState?.totalPrice ?: 0f, products), true))
        }

        override fun onProductDetailsClicked(catalogItemId: String, selectedEntries: List<SelectedEntry>) {
            router.navigate(NavigateCommand(CatalogItemDetailsFragment.Args(catalogItemId, selectedEntries, isFromShoppingCart = true), true))
        }
    }

    /**
     * View callbacks the presenter uses for list redraws and dialogs, despite the field's name.
     */
    private val adapterListener = object : ShoppingCartViewCallbacks {
        @SuppressLint("NotifyDataSetChanged")
        override fun onCartChanged() {
            // Redraws every row, not only the ones that changed, which is why the lint warning is
            // suppressed.
            shoppingCartAdapter.notifyDataSetChanged()
        }

        override fun hasOrderCreationAlert(): Boolean {
            val title = getString(R.string.shoppingCart_orderCreationAlertTitle)
            val body = getString(R.string.shoppingCart_orderCreationAlertBody)
            // The alert counts as configured when either string is non-empty. An empty title with
            // a body "X" still returns true, and showOrderCreationAlert then shows the dialog
            // without a title.
            return title.isNotEmpty() || body.isNotEmpty()
        }

        override fun showClearCartDialog() {
            // Requires the fragment to be attached; with no context, `context!!` throws.
            AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.shoppingCart_clear))
                .setPositiveButton(android.R.string.yes) { di, _ ->
                    presenter.clearAll()
                    di.cancel()
                }
                .setNegativeButton(android.R.string.no) { di, _ -> di.cancel() }
                .show()
        }

        override fun showOrderCreationAlert() {
            val title = getString(R.string.shoppingCart_orderCreationAlertTitle)
            val body = getString(R.string.shoppingCart_orderCreationAlertBody)

            // confirmOrderCreation runs only from OK. Closing the dialog any other way, such as
            // with Back, leaves the order unconfirmed.
            AlertDialog.Builder(context!!)
                .setTitle(if (title.isEmpty()) null else title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    presenter.confirmOrderCreation()
                    di.cancel()
                }.show()
        }
    }

    override val serializer = Args.serializer()

    override fun getListener(): ShoppingCartListener = productListener

    override fun getViewCallbacks(): ShoppingCartViewCallbacks = adapterListener

    /**
     * Throws if the view is gone or has no toolbar with this id.
     */
    override val toolbar: Toolbar get() = view?.findViewById<Toolbar>(ViewIds.toolbar)!!

    override fun createPresenter(): ShoppingCartPresenter = ShoppingCartPresenter()

    /**
     * Each setter updates the layout first and stores the value afterwards, so setting a property
     * while the view is null throws before anything is stored.
     */
    override fun createViewState(): ShoppingCartView = object : ShoppingCartView {

        override var isRefreshing: Boolean = false
            set(value) {
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = value
                field = value
            }

        override var totalPrice: Float = 0f
            set(value) {
                // The pattern keeps at most two fraction digits and drops trailing zeros: 12.0
                // gives "12", 3.456 gives "3.46", and 1234.5 gives "1234.5". The separator follows
                // the default locale.
                val price = DecimalFormat("##.##").format(value)
                view!!.findViewById<TextView>(ViewIds.totalPriceView).text = getString(R.string.shoppingCart_orderTotalPrice, price)
                field = value
            }

        override var order: CartOrder? = null
            set(value) {
                if (value != null) {
                    view!!.findViewById<OrderView>(ViewIds.orderView).setOrder(value)
                    view!!.findViewById<OrderView>(ViewIds.orderView).visibility = View.VISIBLE
                    // Jumps to the top to show the order only while the user has not scrolled;
                    // nothing in this class clears the flag.
                    if (!scrolledToBottom) {
                        view!!.findViewById<NestedScrollView>(ViewIds.scrollView).scrollTo(0, 0)
                    }
                } else {
                    // A null order only hides the view; its previous content stays set.
                    view!!.findViewById<OrderView>(ViewIds.orderView).visibility = View.GONE
                }

                field = value
            }

        override var products: List<CartItem> = emptyList()
            set(value) {
                // The footer and its spacer are shown exactly when the list is non-empty, and the
                // empty-cart placeholder exactly when it is empty. An empty list gives footer GONE
                // and placeholder VISIBLE.
                val isNotEmpty = value.isNotEmpty()
                view!!.findViewById<FrameLayout>(ViewIds.cartFooter).visibility = if (isNotEmpty) View.VISIBLE else View.GONE
                view!!.findViewById<Space>(ViewIds.cartFooterSpace).visibility = if (isNotEmpty) View.VISIBLE else View.GONE
                view!!.findViewById<LinearLayout>(ViewIds.emptyCartView).visibility = if (isNotEmpty) View.GONE else View.VISIBLE

                shoppingCartAdapter.submitList(value)

                field = value
            }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.shopping_cart, menu)
        // Adds the allOrders and clearAll items that onOptionsItemSelected handles.
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true)

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the item as handled; any other id is passed to the superclass.
        return when (item.itemId) {
            R.id.allOrders -> {
                presenter.onAllOrdersClicked()
                true
            }
            R.id.clearAll -> {
                presenter.onClearAllClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun setupViews() {
        val cartOrderView = view!!.findViewById<OrderView>(ViewIds.orderView)

        // Only ADDRESS and STATUS are kept, always in that order, whatever order state.fields
        // uses. For example, [STATUS, X, ADDRESS] becomes [ADDRESS, STATUS].
        val fields = mutableListOf<OrderField>()
        if (state.fields.contains(OrderField.ADDRESS)) fields.add(OrderField.ADDRESS)
        if (state.fields.contains(OrderField.STATUS)) fields.add(OrderField.STATUS)

        cartOrderView.setShowedFields(fields.toList())
        cartOrderView.setOnClickListener { onOrderClicked(it) }
        // Any scroll change sets the flag, whatever its direction or distance; the coordinates are
        // unused.
        view!!.findViewById<NestedScrollView>(ViewIds.scrollView).setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            onScrollChanged(
                v,
                scrollX,
                scrollY,
                oldScrollX,
                oldScrollY
            )
        }
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener { onRefresh() }
        // The presenter's methods become the row actions. state.isLoading is passed with its value
        // at this moment.
        shoppingCartAdapter = CartAdapter(
            presenter::onProductPressed,
            presenter::increaseItemQuantity,
            presenter::reduceItemQuantity,
            presenter::swipeToDelete,
            state.isLoading
        )

        // Divider in the theme's divider color, 1 dp thick, converted to pixels for the list's
        // context.
        val dividerItemDecoration = DividerItemDecoration(
            ContextCompat.getColor(
                view!!.findViewById<RecyclerView>(ViewIds.cartRecyclerView).context,
                R.color.dividerColor
            ),
            view!!.findViewById<RecyclerView>(ViewIds.cartRecyclerView).context.dip(1)
        )

        view!!.findViewById<RecyclerView>(ViewIds.cartRecyclerView).addItemDecoration(dividerItemDecoration)

        // A swiped row's position goes to the adapter, which handles the removal.
        val swipeCallback = SwipeCallback { position -> shoppingCartAdapter.onSwiped(position) }
        val swipeToDeleteHelper = ItemTouchHelper(swipeCallback)
        swipeToDeleteHelper.attachToRecyclerView(view?.findViewById<RecyclerView>(ViewIds.cartRecyclerView))

        // Turning off change animations right after lets updated rows redraw in place without a
        // cross-fade. The cast expects the list's animator to be a SimpleItemAnimator.
        view!!.findViewById<RecyclerView>(ViewIds.cartRecyclerView).setAdapter(shoppingCartAdapter)
        (view!!.findViewById<RecyclerView>(ViewIds.cartRecyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        view!!.findViewById<TextView>(ViewIds.totalPriceView).setOnClickListener { onTotalClicked(it) }

        view!!.findViewById<TextView>(ViewIds.emptyCartDescription).text = getString(R.string.shoppingCart_emptyCartViewDesc)

        // Each list fragment is committed only if `fragments` does not already contain it, so a repeat
        // setupViews call does not add it a second time.
        with(childFragmentManager) {
            if (!fragments.contains(recentFragment)) {
                // replace swaps out any fragment already in the container.
                beginTransaction()
                    .replace(R.id.recentView, recentFragment)
                    .commit()
            }

            if (!fragments.contains(recommendationsFragment)) {
                beginTransaction()
                    .replace(R.id.recommendationsView, recommendationsFragment)
                    .commit()
            }
        }
    }

    /**
     * These handlers ignore their arguments and only forward the event to the presenter.
     */
    private fun onOrderClicked(view: View) {
        presenter.onOrderClicked()
    }

    private fun onScrollChanged(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        scrolledToBottom = true
    }

    private fun onRefresh() {
        presenter.onRefresh()
    }

    private fun onTotalClicked(v: View) {
        presenter.onTotalClicked()
    }
}
