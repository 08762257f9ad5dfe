/*
 * Drives a catalog categories screen. load runs in io: it gets the category (fetched when only an
 * id is given), its subcategories and banners, and on the root also the cities and the selected
 * city, then writes them into the view state. Navigation goes out through the listener, while URL
 * opening, the city row and load errors go through the callbacks. The root flag is fixed at
 * construction and decides which parts are loaded and shown. The city selector is refilled on each
 * root load.
 */
package ru.syneren.eshop.presentation.catalog

import ru.syneren.eshop.domain.catalog.Category
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.model.banners.Banner
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.MvpPresenter
import ru.syneren.eshop.screens.SelectorPresenter

interface CatalogCategoriesViewState {
    var title: String?
    var isRefreshing: Boolean
    var categories: List<Category>
    var banners: List<Banner>
    var cities: List<City>?
    var selectedCity: City?
}

/** What the screen shows: the root has the city row, search and the banners' titles and indicator. */
class CatalogCategoriesConfig(val isRoot: Boolean) {
    val isSearchEnabled get() = isRoot
    val isBannersTitleVisible get() = isRoot
    val isBannersIndicatorVisible get() = isRoot
}

interface ViewListener {
    fun onOpenUrl(url: String)
    fun showSelectCity()
    fun onLoadError()
}

interface CatalogListener {
    fun onBackRequested()
    fun onItemSelected(itemId: String)
    fun onCategorySelected(categoryId: String)
    fun onProductsSelected(productIds: List<String>)
    fun onBoardsSelected()
    fun onBoardSelected(catalogBoardId: String)
    fun onCategoryClick(category: Category)
    fun onFavoritesOpened()
    fun onSubcategoriesOpened(category: Category)
    fun onSearchRequested()
}

/**
 * The catalog's root (both null), or the subcategories of [category] or of the category [categoryId]
 * (loaded by id), with the banners; the root also has the cities to choose from.
 */
class CatalogCategoriesPresenter(private val category: Category?, private val categoryId: String?) :
    MvpPresenter<CatalogCategoriesViewState, ViewListener, CatalogCategoriesConfig, CatalogListener>() {
    /**
     * True only when neither a category nor an id was given; an id alone makes a non-root screen.
     */
    override val state = CatalogCategoriesConfig(category == null && categoryId == null)

    /**
     * A chosen city is saved on the server first, and the view shows it only when that call
     * returns.
     */
    val rootCitiesPresenter = SelectorPresenter<City> { city -> io({ ShopApi.selectCity(city) }) { view?.selectedCity = city } }

    override fun onAttach() = load()

    /**
     * Refresh and retry both reload everything, just like attaching does.
     */
    fun onRefresh() = load()

    fun onRetryClick() = load()

    fun onCategoryClick(category: Category) {
        // A category with subcategories opens another categories screen; a leaf goes to the
        // listener's onCategoryClick.
        if (category.hasSubcategories) listener?.onSubcategoriesOpened(category) else listener?.onCategoryClick(category)
    }

    fun onBannerClick(banner: Banner) = open(banner)

    fun onBannerActionClick(banner: Banner) = open(banner)

    fun onFavoritesClick() {
        listener?.onFavoritesOpened()
    }

    fun onSearchClick() {
        listener?.onSearchRequested()
    }

    private fun open(banner: Banner) {
        val listener = listener ?: return
        // The first target present wins, in this order: URL, category, product ids, item, board,
        // then all boards. A banner with none of them does nothing, and without a listener even a
        // URL is not opened.
        when {
            banner.url != null -> callbacks?.onOpenUrl(banner.url)
            banner.categoryId != null -> listener.onCategorySelected(banner.categoryId)
            banner.productIds != null -> listener.onProductsSelected(banner.productIds)
            banner.itemId != null -> listener.onItemSelected(banner.itemId)
            banner.boardId != null -> listener.onBoardSelected(banner.boardId)
            banner.boards -> listener.onBoardsSelected()
        }
    }

    /**
     * Carries one load's results from the background block to the result block.
     */
    private class Catalog(val category: Category?, val categories: List<Category>, val banners: List<Banner>, val cities: List<City>, val selectedCity: City?)

    private fun load() {
        view?.isRefreshing = true
        io({
            // A category given to the constructor is used as it is; only an id leads to a fetch.
            val category = category ?: categoryId?.let(ShopApi::category)
            // Null means an id was given but no category came back.
            if (category == null && categoryId != null) null
            else Catalog(category, ShopApi.categories(category?.id), ShopApi.banners(category?.id),
                if (state.isRoot) ShopApi.cities() else emptyList(), if (state.isRoot) ShopApi.selectedCity() else null)
        }) { catalog ->
            val view = view ?: return@io
            view.isRefreshing = false
            // A missing category sends the screen back instead of showing an empty list.
            if (catalog == null) return@io listener!!.onBackRequested()
            view.title = catalog.category?.title
            view.categories = catalog.categories
            view.banners = catalog.banners
            // Non-root screens stop here, so their city parts are never touched.
            if (!state.isRoot) return@io
            rootCitiesPresenter.options = catalog.cities
            rootCitiesPresenter.selected = catalog.selectedCity
            view.cities = catalog.cities
            view.selectedCity = catalog.selectedCity
            // Called after every root load, not only the first one.
            callbacks?.showSelectCity()
        }
    }

    /**
     * A failed load stops the spinner and lets the screen report the error.
     */
    override fun onLoadError() {
        view?.isRefreshing = false
        callbacks?.onLoadError()
    }
}
