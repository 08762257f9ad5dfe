/*
 * Shows products for a category, an id list or a search query as a one-column list or a two-column
 * grid, with sorting, filtering, pull-to-refresh and loading on scroll. The presenter drives the
 * screen by assigning properties of the view-state object, and each setter pushes its value
 * straight into the views. User actions go to the presenter, which calls back through the filter
 * callbacks to open the filter or item-details screen, or through the error callback to show a
 * retry snackbar. setupViews must run before products are assigned, because the products setter
 * uses the adapter created there.
 */
package ru.syneren.eshop.catalog.products

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import ru.eshop.vesna.R
import ru.syneren.eshop.ProductsLayoutType
import ru.syneren.eshop.ViewIds
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.entity.catalog.CatalogFilter
import ru.syneren.eshop.entity.catalog.FilterSearchQuery
import ru.syneren.eshop.entity.catalog.SortOrder
import ru.syneren.eshop.presentation.products.ProductsErrorCallback
import ru.syneren.eshop.presentation.products.ProductsFilterCallbacks
import ru.syneren.eshop.presentation.products.CatalogProductsPresenter
import ru.syneren.eshop.presentation.products.CatalogProductsView
import ru.syneren.eshop.presentation.products.ProductsViewState
import ru.syneren.eshop.screens.DimenUtils
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.screens.catalog.filter.FilterFragment
import ru.syneren.eshop.products.adapter.ProductGridAdapter
import ru.syneren.eshop.products.adapter.ProductListAdapter
import ru.syneren.eshop.screens.catalog.products.sort.SortPopupWindow
import ru.syneren.eshop.ui.utils.RecyclerViewScrollUtils
import ru.syneren.eshop.ui.utils.decoration.DividerItemDecoration

class CatalogProductsFragment : MvpFragment<CatalogProductsView, ProductsErrorCallback, ProductsViewState, ProductsFilterCallbacks, CatalogProductsPresenter, CatalogProductsFragment.Args>() {

    override val layoutRes: Int = R.layout.catalog_products_fragment
    override val backgroundRes: Int? = R.drawable.main_back
    override val serializer = Args.serializer()

    /**
     * Created in setupViews as either the list or the grid adapter. Until then it is
     * uninitialized, so assigning products earlier throws.
     */
    private lateinit var productsAdapter: ListAdapter<CartItem, *>

    /**
     * The four arguments are passed to the presenter unchanged, so which of them are null decides
     * what it loads.
     */
    override fun createPresenter() = CatalogProductsPresenter(args.defaultTitle, args.categoryId, args.productsIds, args.query)

    override fun createViewState() = object : CatalogProductsView {

        // The initializer writes only the backing field, so the starting true never reaches the
        // SwipeRefreshLayout. Every setter here dereferences view with !!, so assigning after the
        // view is destroyed throws.
        override var isRefreshing = true
            set(value) {
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing = value
                field = value
            }

        override var title: String? = null
            set(value) {
                toolbar.title = value ?: ""
                field = value
            }

        override var products: List<CartItem>? = null
            set(value) {
                // The empty placeholder is shown only for a loaded empty list, not while nothing is loaded
                view!!.findViewById<View>(ViewIds.emptyView).visibility =
                        if (value != null && value.isEmpty()) View.VISIBLE else View.GONE
                // Swipe-to-refresh is turned off only for a loaded empty list. For example,
                // emptyList() shows the placeholder and disables refresh, while null hides the
                // placeholder, enables refresh and clears the adapter.
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isEnabled = !(value != null && value.isEmpty())
                // A null list is submitted as an empty one, so the adapter always gets a list and
                // stale rows are cleared.
                productsAdapter.submitList(value ?: listOf())
                field = value
            }

        // The default is not written to the label until the presenter assigns an order.
        override var sortOrder: SortOrder = SortOrder.PRICE_MIN
            set(value) {
                view!!.findViewById<TextView>(ViewIds.sortOrderText).text = sortOrderLabel(value)
                field = value
            }

        override var isDockVisible: Boolean = false
            set(value) {
                view!!.findViewById<View>(ViewIds.btnDockLayout).visibility = if (value) View.VISIBLE else View.GONE
                field = value
            }
    }

    private val filterCallbacks = object : ProductsFilterCallbacks {

        // Only each CatalogFilter's filter field is forwarded, together with the current query.
        // The screen goes on the back stack, so going back returns here.
        override fun onFiltersSelected(filters: List<CatalogFilter>, query: FilterSearchQuery?) {
            router.navigate(
                    NavigateCommand(
                            FilterFragment.FilterArgs(filters.map(CatalogFilter::filter), query), addToBackStack = true)
            )
        }

        override fun onCatalogItemClick(catalogItemId: String) {
            router.navigate(NavigateCommand(
                    CatalogItemDetailsFragment.Args(catalogItemId, emptyList(), false), addToBackStack = true
            ))
        }
    }

    override fun getListener() = filterCallbacks

    /**
     * Throws if read before the view exists or after it is destroyed.
     */
    override val toolbar: Toolbar get() = view?.findViewById<Toolbar>(ViewIds.toolbar)!!

    private val errorCallback = object : ProductsErrorCallback {
        override fun onLoadError() {
            // The snackbar is anchored to the snackRoot view. Its action retries through the
            // presenter and then dismisses itself, so one tap sends one retry.
            val snackbar = Snackbar.make(view!!.findViewById(ViewIds.snackRoot),
                    R.string.catalog_error_loading, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.catalog_error_loading_action) { onRetryClick(snackbar) }
            snackbar.show()
        }

        private fun onRetryClick(snackbar: Snackbar) {
            presenter.onRetryClick()
            snackbar.dismiss()
        }
    }

    override fun getViewCallbacks() = errorCallback

    /** Serialized by the Java [ArgsSerializer] (the serialization plugin cannot name a Java serializer in `with`). */
    data class Args(val defaultTitle: String?, val categoryId: String?,
                    val productsIds: List<String>?, val query: String?): FragmentArgs<CatalogProductsFragment>(::CatalogProductsFragment) {
        /** ArgsSerializer's: the elements that it read ([seenElements]), the others null. */
        constructor(@Suppress("UNUSED_PARAMETER") seenElements: Int, defaultTitle: String?, categoryId: String?, productsIds: List<String>?,
                    query: String?, @Suppress("UNUSED_PARAMETER") marker: Any?) : this(defaultTitle, categoryId, productsIds, query)

        companion object {
            // Returns the single Java serializer instance rather than one generated by the plugin.
            fun serializer(): KSerializer<Args> = ArgsSerializer.INSTANCE

            /** Writes the four elements of [value], for ArgsSerializer. */
            @JvmStatic
            fun write(value: Args, output: CompositeEncoder, descriptor: SerialDescriptor) {
                // Element indices 0 to 3 follow the constructor order. Each element is written as
                // nullable, so a null field is encoded as null rather than skipped.
                output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.defaultTitle)
                output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.categoryId)
                output.encodeNullableSerializableElement(descriptor, 2, ListSerializer(String.serializer()), value.productsIds)
                output.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.query)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Enables the options menu after the base class has inflated the layout.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * The when covers all three orders without an else branch, so adding a SortOrder value breaks
     * compilation here. Both the sortOrder setter and the popup use this for their labels.
     */
    private fun sortOrderLabel(order: SortOrder): String {
        return when (order) {
            SortOrder.ABC -> context!!.getString(R.string.catalogProducts_alphabet)
            SortOrder.PRICE_MIN -> context!!.getString(R.string.catalogProducts_cheap)
            SortOrder.PRICE_MAX -> context!!.getString(R.string.catalogProducts_expensive)
        }
    }

    override fun setupViews() {
        val productsView = view!!.findViewById<RecyclerView>(ViewIds.productsView)

        // The layout type is read once here. The adapter and layout manager stay fixed for the
        // life of this view.
        when (state.layoutType()) {
            ProductsLayoutType.LIST -> {
                productsView.layoutManager = LinearLayoutManager(productsView.context)
                // Clicks and add-to-cart presses go straight to presenter methods. The list
                // adapter takes one more argument than the grid adapter, and it is given an empty
                // lambda.
                productsAdapter = ProductListAdapter(
                        state.showPushcartButton(),
                        presenter::onCatalogItemClick,
                        presenter::onAddToPushcartPressed,
                        state.selectionEnabled(),
                        {}
                )
                productsView.adapter = productsAdapter
            }
            ProductsLayoutType.GRID -> {
                // Two columns, so a row holds positions 2k and 2k+1.
                productsView.layoutManager = GridLayoutManager(productsView.context, 2)
                productsAdapter = ProductGridAdapter(
                        state.showPushcartButton(),
                        presenter::onCatalogItemClick,
                        presenter::onAddToPushcartPressed,
                        state.selectionEnabled()
                )
                productsView.adapter = productsAdapter
            }
        }

        productsView.addItemDecoration(
            DividerItemDecoration(
                    ContextCompat.getColor(productsView.context, R.color.dividerColor40),
                    DimenUtils.dpToPx(this, 0.5f),
                    lastItemPredicate = { position: Int, _: RecyclerView ->
                        when (state.layoutType()) {
                            // In list mode the predicate returns true for every position.
                            ProductsLayoutType.LIST -> true
                            // In grid mode it returns false only for position itemCount − 2. With
                            // 10 items, position 8 gives false and every other position gives
                            // true.
                            ProductsLayoutType.GRID -> {
                                position != productsView.adapter!!.itemCount - 2
                            }
                        }
                    }
            )
        )

        (productsView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Scrolling to the end of the list notifies the presenter.
        RecyclerViewScrollUtils.onEndReached(productsView) {
            presenter.onListEndReached()
        }

        with(view!!.findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout)) {
            // Starts disabled; the products setter turns it on once a non-empty list or null is
            // assigned.
            isEnabled = false
            setOnRefreshListener(this@CatalogProductsFragment::onRefreshRequested)
            setColorSchemeColors(ContextCompat.getColor(context, R.color.accentColor))
        }

        // The popup is 224dp wide and lists the orders as ABC, cheapest, then most expensive, with
        // the same labels as the sort text.
        val popup = SortPopupWindow(
                context!!,
                DimenUtils.dpToPx(this, 224),
                items = listOf(SortOrder.ABC, SortOrder.PRICE_MIN, SortOrder.PRICE_MAX),
                itemTitle = this::sortOrderLabel
        )
        // Only forwards the choice. The label changes only when the presenter later assigns
        // sortOrder.
        popup.setOnOrderSelectedListener { _, item ->
            presenter.onSortOrderSelected(item)
        }

        view!!.findViewById<LinearLayout>(ViewIds.sortLayout).setOnClickListener {
            showSortPopup(popup, it)
        }

        view!!.findViewById<TextView>(ViewIds.filtersButton).setOnClickListener(::onFiltersClick)
        // Bound to viewLifecycleOwner, so the listener is removed with the view. The query is
        // extracted from the filter screen's result bundle and passed to the presenter.
        parentFragmentManager.setFragmentResultListener(FilterFragment.RESULT, viewLifecycleOwner) { _, result ->
            presenter.onFiltersApplied(FilterFragment.query(result))
        }
    }

    private fun onRefreshRequested() {
        presenter.onRefresh()
    }

    private fun showSortPopup(popup: SortPopupWindow<SortOrder>, view: View) {
        // Always anchored to sortLayout, whatever view was clicked. The −56dp vertical offset
        // moves the popup up over the anchor instead of directly below it.
        popup.showAsDropDown(this.view!!.findViewById(ViewIds.sortLayout), 0, -DimenUtils.dpToPx(this, 56))
    }

    private fun onFiltersClick(view: View) {
        // The presenter decides what happens next; any navigation to the filter screen comes back
        // through onFiltersSelected.
        presenter.onFiltersClick()
    }
}
