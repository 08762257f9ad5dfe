package ru.syneren.eshop.screens.shops.items

import com.google.android.gms.maps.model.Marker
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.screens.shops.markers.MarkerDrawables

/** A shop's marker: it keeps the shop as its tag and the icon of its selection and favourite state. */
class ShopMarker(private val marker: Marker, shopItem: ShopItem, private val drawables: MarkerDrawables) {
    var shopItem = shopItem
        private set
    private var isSelected = false

    init {
        show()
    }

    fun setSelected(selected: Boolean) {
        isSelected = selected
        show()
    }

    fun updateShopItem(item: ShopItem) {
        shopItem = item
        show()
    }

    private fun show() {
        marker.tag = shopItem
        marker.setIcon(drawables.icon(isSelected, shopItem.isFavorites))
    }
}
