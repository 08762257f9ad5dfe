package ru.syneren.eshop.ui.shoppingCart.orderCreation.views.selectors

import kotlin.reflect.KProperty0
import ru.eshop.vesna.R
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.ChoiceItem
import ru.syneren.eshop.screens.SelectorPresenter

/** The choice of a city, by name. */
open class CitySelectorAdapterDelegate(selector: KProperty0<SelectorPresenter<City>>) :
    ChoiceItem<City>(selector, { it.getString(R.string.catalog_selectCity) }, City::name)
