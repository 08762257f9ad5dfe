package ru.syneren.eshop.screens.shops.items

import android.content.Context
import kotlin.reflect.KProperty0
import ru.eshop.vesna.R
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.SelectorPresenter
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.selectors.CitySelectorAdapterDelegate

/** The choice of the city whose shops the map shows, titled in [context]. */
class CustomItem(selector: KProperty0<SelectorPresenter<City>>, private val context: Context?) : CitySelectorAdapterDelegate(selector) {
    override fun dialogTitle(context: Context) = (this.context ?: context).getString(R.string.shops_city)
}
