/*
 * Pages through a product listing. load fetches one page for the category, ids or query, with the
 * current sort order and filter query, and either starts the list over at page 0 or appends to it.
 * The list, paging and filter state live here, so show can redraw a reattached view without a
 * request. Sort and filter changes restart at page 0. onListEndReached asks for the next page only
 * while more pages exist and no load is running.
 */
package ru.syneren.eshop.presentation.products

import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.cart.replacing
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.entity.catalog.CatalogFilter
import ru.syneren.eshop.entity.catalog.FilterSearchQuery
import ru.syneren.eshop.entity.catalog.SortOrder
import ru.syneren.eshop.screens.MvpPresenter

interface CatalogProductsView {
    var isRefreshing: Boolean
    var title: String?
    var products: List<CartItem>?
    var sortOrder: SortOrder
    var isDockVisible: Boolean
}

interface ProductsFilterCallbacks {
    fun onFiltersSelected(filters: List<CatalogFilter>, query: FilterSearchQuery?)
    fun onCatalogItemClick(catalogItemId: String)
}

typealias ProductsErrorCallback = ProductsErrorListener

/**
 * The products of a category, of the ids or matching the query, sorted and filtered, loaded a page
 * at a time; the title is [defaultTitle] or the category's.
 */
class CatalogProductsPresenter(
    private val defaultTitle: String?,
    private val categoryId: String?,
    private val productsIds: List<String>?,
    private val query: String?
) : MvpPresenter<CatalogProductsView, ProductsErrorCallback, ProductsViewState, ProductsFilterCallbacks>() {
    override val state = ProductsViewState()
    private var title = defaultTitle
    /**
     * Each new listing starts with PRICE_MIN until the user picks another order.
     */
    private var sortOrder = SortOrder.PRICE_MIN
    private var filterQuery = FilterSearchQuery()
    private var filters = emptyList<CatalogFilter>()
    private var products: List<CartItem>? = null
    private var hasMore = false
    private var isLoading = false
    /**
     * The last page requested, kept even when its load fails, so retry asks for that same page.
     */
    private var requestedPage = 0

    /**
     * Reloads when there is no list yet or a load was running, for example when the screen was
     * recreated mid-request; otherwise it redraws from memory.
     */
    override fun onAttach() = if (products == null || isLoading) load(requestedPage) else show()

    fun onListEndReached() {
        // Pages count from 0, so after page 2 the next request is page 3.
        if (hasMore && !isLoading) load(requestedPage + 1)
    }

    fun onRefresh() = load(0)

    fun onRetryClick() = load(requestedPage)

    fun onSortOrderSelected(order: SortOrder) {
        sortOrder = order
        load(0)
    }

    fun onFiltersClick() {
        listener?.onFiltersSelected(filters, filterQuery)
    }

    /** The filter screen's choice: the listing starts again with it. */
    fun onFiltersApplied(query: FilterSearchQuery) {
        filterQuery = query
        load(0)
    }

    fun onCatalogItemClick(item: CatalogItemWithRemains) {
        listener?.onCatalogItemClick(item.id)
    }

    fun onAddToPushcartPressed(item: CatalogItemWithRemains) {
        // A product that is not in the current list is ignored.
        val line = products?.find { it.catalogItem.id == item.id } ?: return
        io({ ShopApi.addToCart(line) }) {
            // The line the server returns goes into the list for that product, and the list is
            // redrawn.
            products = products?.replacing(it)
            show()
        }
    }

    private fun load(page: Int) {
        isLoading = true
        requestedPage = page
        view?.isRefreshing = true
        io({ ShopApi.products(categoryId, productsIds, query, sortOrder, filterQuery, page) }) {
            isLoading = false
            // A defaultTitle always wins over the server's title.
            title = defaultTitle ?: it.title
            filters = it.filters
            hasMore = it.hasMore
            // Page 0 replaces the list; later pages append, so 20 rows plus a page 1 of 20 make
            // 40.
            products = (if (page == 0) emptyList() else products.orEmpty()) + it.products
            show()
        }
    }

    private fun show() {
        val view = view ?: return
        view.isRefreshing = false
        view.title = title
        view.sortOrder = sortOrder
        view.products = products
        // With a filter set, the dock stays visible even when nothing matches, so the filter can
        // still be changed.
        view.isDockVisible = !products.isNullOrEmpty() || filterQuery.values.isNotEmpty()
    }

    override fun onLoadError() {
        // Clearing isLoading lets end-of-list and retry load again; requestedPage keeps the failed
        // page.
        isLoading = false
        view?.isRefreshing = false
        callbacks?.onLoadError()
    }
}
