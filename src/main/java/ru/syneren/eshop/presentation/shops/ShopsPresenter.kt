package ru.syneren.eshop.presentation.shops

import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.shops.ShopFilter
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.domain.shops.matches
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.MvpPresenter
import ru.syneren.eshop.screens.SelectorPresenter
import shared.core.data.model.shops.GeoPoint

interface ShopsViewState {
    var isLoading: Boolean
    var selectedShop: ShopItem?
    var shopFilterList: List<ShopFilter>
    var mapShops: List<ShopItem>
}

interface ShopsMapListener {
    fun moveCameraToPoint(point: GeoPoint)
    fun showPoints(points: List<GeoPoint>)
    fun openDirections(lat: Double, lng: Double, name: String)
}

/** Where the shops screen leads; it leads nowhere unless a router says otherwise. */
interface ShopsRouter {
    fun onShopSelected(shopItem: ShopItem) {}
}

/**
 * The presenter's state: the city's shops, the filters ticked, the shop selected, the user's location and
 * whether the user moved the map.
 */
class ShopsView(var selectedShopId: String?) {
    var shops = emptyList<ShopItem>()
    var checkedFilters = emptyList<ShopFilter>()
    var userLocation: GeoPoint? = null
    var isMovedByUser = false
}

/**
 * The shops of the chosen city on the map, narrowed by the filters ticked; a shop is selected by its
 * marker ([selectedShopId] at the start, with the camera on it). The camera fits the shops, or follows the
 * user's location once known, until the user moves the map or selects a shop; choosing a city fits its shops.
 */
class ShopsPresenter(selectedShopId: String?) : MvpPresenter<ShopsViewState, ShopsMapListener, ShopsView, ShopsRouter>() {
    override val state = ShopsView(selectedShopId)

    val citiesAndShopsPresenter = SelectorPresenter<City> { city -> io({ ShopApi.selectCity(city) }) { load(city) } }

    private val selected get() = state.shops.find { it.shop.id == state.selectedShopId }

    private val movesCamera get() = !state.isMovedByUser && state.selectedShopId == null

    fun onMapReady() = load(null)

    fun onCitiesClick() = citiesAndShopsPresenter.onSelectorClicked()

    fun onShopMarkerClick(shopItem: ShopItem) {
        state.selectedShopId = shopItem.shop.id
        view?.selectedShop = shopItem
        listener?.onShopSelected(shopItem)
    }

    fun onMapClick() = onShopInfoClosed()

    fun onShopInfoClosed() {
        if (state.selectedShopId == null) return
        state.selectedShopId = null
        view?.selectedShop = null
    }

    /** The user took the camera: neither the user's location nor the filters move it any more. */
    fun onMapMovedByUser() {
        state.isMovedByUser = true
    }

    fun onUserLocationReceived(point: GeoPoint) {
        state.userLocation = point
        if (movesCamera) callbacks?.moveCameraToPoint(point)
    }

    fun onFiltersChanged(filters: List<ShopFilter>) {
        state.checkedFilters = filters
        showShops(movesCamera && state.userLocation == null)
    }

    fun onFavoritesClick() {
        val item = selected ?: return
        io({ ShopApi.setFavoriteShop(item.shop.id, !item.isFavorites) }) { changed ->
            state.shops = state.shops.map { if (it.shop.id == changed.shop.id) changed else it }
            view?.selectedShop = selected
        }
    }

    fun onRouteClick() {
        val shop = selected?.shop ?: return
        val location = shop.location ?: return
        callbacks?.openDirections(location.latitude.toDouble(), location.longitude.toDouble(), shop.title)
    }

    /** The shops of [city]; with none given, of the selected shop's city, the chosen city or the first. */
    private fun load(city: City?) {
        if (city != null) state.isMovedByUser = false
        view?.isLoading = true
        io({
            val cities = ShopApi.cities()
            val cityId = city?.id ?: state.selectedShopId?.let(ShopApi::shop)?.shop?.cityId ?: ShopApi.selectedCity()?.id ?: cities.first().id
            Triple(cities, ShopApi.shops(cityId), ShopApi.shopFilters())
        }) { (cities, shops, filters) ->
            citiesAndShopsPresenter.options = cities
            state.shops = shops
            if (selected == null) state.selectedShopId = null
            view?.isLoading = false
            view?.shopFilterList = filters
            showShops(city != null || movesCamera && state.userLocation == null)
            view?.selectedShop = selected
            selected?.shop?.location?.let { callbacks?.moveCameraToPoint(it) }
        }
    }

    private fun showShops(fitCamera: Boolean) {
        val shops = state.shops.filter { it.matches(state.checkedFilters) }
        view?.mapShops = shops
        if (fitCamera) callbacks?.showPoints(shops.mapNotNull { it.shop.location })
    }

    override fun onLoadError() {
        view?.isLoading = false
    }
}
