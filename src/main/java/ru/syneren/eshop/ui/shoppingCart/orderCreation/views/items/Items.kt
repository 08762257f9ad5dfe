/*
 * Declares the order form's rows for city, district, pickup shop, receiving day and receiving
 * time. Apart from the city row, which reuses CitySelectorAdapterDelegate, each is a ChoiceItem
 * built from a selector property, a title lambda and a function that labels each choice. The day
 * and time titles format a string resource with the receiving type's title, and their values go
 * through OrderCreationFormatter.
 */
package ru.syneren.eshop.ui.shoppingCart.orderCreation.views.items

import android.content.Context
import kotlin.reflect.KProperty0
import ru.eshop.vesna.R
import ru.syneren.eshop.domain.model.District
import ru.syneren.eshop.domain.model.ReceivingTime
import ru.syneren.eshop.domain.model.ReceivingType
import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.domain.model.receiving.ReceivingDay
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.screens.ChoiceItem
import ru.syneren.eshop.screens.SelectorPresenter
import ru.syneren.eshop.screens.cart.ordercreation.format.OrderCreationFormatter
import ru.syneren.eshop.ui.shoppingCart.orderCreation.views.selectors.CitySelectorAdapterDelegate

class CityItem(selector: KProperty0<SelectorPresenter<City>>) : CitySelectorAdapterDelegate(selector)

/**
 * The title comes from the district block and each choice is labelled by its name.
 */
class DistrictItem(selector: KProperty0<SelectorPresenter<District>>) : ChoiceItem<District>(selector, { Block.DISTRICT.title }, District::name)

/** The choice of a pickup shop, by title. */
class PickupShopItem(selector: KProperty0<SelectorPresenter<ShopItem>>) : ChoiceItem<ShopItem>(selector, { Block.SHOP.title }, { it.shop.title })

/** The choice of the day to receive the order the way of [type]. */
class ReceivingDayItem(selector: KProperty0<SelectorPresenter<ReceivingDay>>, type: ReceivingType, context: Context) :
    ChoiceItem<ReceivingDay>(selector, { context.getString(R.string.orderCreation_day, type.title) }, OrderCreationFormatter::formatDay)

/**
 * The title's context comes from the lambda's argument, while ReceivingDayItem captures one. A
 * window shows as "с from до to", for example "с 10:00 до 14:00".
 */
class ReceivingTimeItem(selector: KProperty0<SelectorPresenter<ReceivingTime>>, type: ReceivingType) :
    ChoiceItem<ReceivingTime>(selector, { it.getString(R.string.orderCreation_time, type.title) }, OrderCreationFormatter::formatTime)
