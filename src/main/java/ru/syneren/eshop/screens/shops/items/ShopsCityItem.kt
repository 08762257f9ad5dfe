package ru.syneren.eshop.screens.shops.items

import android.content.Context
import kotlin.reflect.KProperty0
import ru.eshop.vesna.R
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.ChoiceItem
import ru.syneren.eshop.screens.SelectorPresenter

/** The choice of the city whose shops the map shows, titled in [context]. */
class ShopsCityItem(selector: KProperty0<SelectorPresenter<City>>, context: Context?) :
    ChoiceItem<City>(selector, { (context ?: it).getString(R.string.shops_city) }, City::name)
