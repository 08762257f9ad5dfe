/*
 * Gathers the view resource ids the screens use under one object, each the generated R.id value of
 * the same name from the ru.eshop.vesna resources.
 */
package ru.syneren.eshop

import ru.eshop.vesna.R

/** View ids that the screens read by name. */
object ViewIds {
    @JvmField val toolbar = R.id.toolbar
    @JvmField val snackRoot = R.id.snackRoot
    @JvmField val emptyView = R.id.emptyView
    /**
     * Each value is only an int: findViewById with it finds a view only in a layout that declares
     * that id, and otherwise returns null.
     */
    @JvmField val recyclerView = R.id.recyclerView
    @JvmField val refreshLayout = R.id.refreshLayout
    @JvmField val productsView = R.id.productsView
    @JvmField val btnDockLayout = R.id.btnDockLayout
    @JvmField val sortLayout = R.id.sortLayout
    @JvmField val sortOrderText = R.id.sortOrderText
    @JvmField val filtersButton = R.id.filtersButton
    @JvmField val contentLayout = R.id.contentLayout
    /**
     * The names here match the R.id names one for one, so renaming a layout id means renaming its
     * field too, or the reference no longer compiles.
     */
    @JvmField val productImage = R.id.productImage
    @JvmField val nameText = R.id.nameText
    @JvmField val subtitleText = R.id.subtitleText
    @JvmField val labelText = R.id.labelText
    @JvmField val priceText = R.id.priceText
    @JvmField val promotionText = R.id.promotionText
    @JvmField val pushcartButton = R.id.pushcartButton
    @JvmField val swipeRefreshLayout = R.id.swipeRefreshLayout
    @JvmField val selectCityView = R.id.selectCityView
    @JvmField val bannersRecyclerView = R.id.bannersRecyclerView
    @JvmField val catalogCategoriesFavoritesContainer = R.id.catalogCategoriesFavoritesContainer
    @JvmField val catalogCategoriesFavoritesName = R.id.catalogCategoriesFavoritesName
    @JvmField val categoriesRecyclerView = R.id.categoriesRecyclerView
    @JvmField val recommendationsContainer = R.id.recommendationsContainer
    @JvmField val paymentMethodsList = R.id.paymentMethodsList
    @JvmField val orderButton = R.id.orderButton
    @JvmField val loadingIndicator = R.id.loadingIndicator
    @JvmField val loadingView = R.id.loadingView
    @JvmField val totalPriceView = R.id.totalPriceView
    @JvmField val orderView = R.id.orderView
    @JvmField val scrollView = R.id.scrollView
    @JvmField val cartFooter = R.id.cartFooter
    @JvmField val cartFooterSpace = R.id.cartFooterSpace
    @JvmField val emptyCartView = R.id.emptyCartView
    @JvmField val cartRecyclerView = R.id.cartRecyclerView
    @JvmField val emptyCartDescription = R.id.emptyCartDescription
}
