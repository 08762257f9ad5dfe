package ru.syneren.eshop.domain.shops

import java.time.LocalTime
import kotlinx.serialization.Serializable
import shared.core.data.model.shops.GeoPoint

/** A shop's hours, "HH:mm": from [open] until [close]; past midnight when [close] is earlier, all day when they are equal. */
@Serializable
data class WorkTime(val open: String, val close: String)

/** A shop of the city [cityId]; [filters] are the ids of the [ShopFilter]s it matches. */
@Serializable
data class Shop(
    val id: String,
    val title: String,
    val cityId: String,
    val phones: List<String>? = null,
    val workTime: WorkTime? = null,
    val location: GeoPoint? = null,
    val filters: List<String> = emptyList()
)

@Serializable
data class ShopItem(val shop: Shop, val isFavorites: Boolean)

/** What a shop offers (parking, a pickup point...). */
@Serializable
data class ShopFilter(val id: String, val title: String)

fun WorkTime.isOpenAt(time: LocalTime): Boolean {
    val open = LocalTime.parse(open)
    val close = LocalTime.parse(close)
    return if (open < close) time >= open && time < close else time >= open || time < close
}

val WorkTime.isOpen: Boolean get() = isOpenAt(LocalTime.now())

/** Whether the shop matches every one of [filters]. */
fun ShopItem.matches(filters: List<ShopFilter>) = filters.all { it.id in shop.filters }
