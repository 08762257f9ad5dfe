package ru.syneren.eshop.ui.shoppingCart.orderCreation.views.selectors

import android.content.Context
import kotlin.reflect.KProperty0
import ru.eshop.vesna.R
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.ItemBuilder
import ru.syneren.eshop.screens.SelectorPresenter

/** The choice of a city, by name. */
open class CitySelectorAdapterDelegate(selector: KProperty0<SelectorPresenter<City>>) :
    ItemBuilder<City, SelectorPresenter<City>, KProperty0<SelectorPresenter<City>>, String, String>(selector) {
    override fun title(option: City, context: Context) = option.name

    override fun dialogTitle(context: Context) = context.getString(R.string.catalog_selectCity)
}
