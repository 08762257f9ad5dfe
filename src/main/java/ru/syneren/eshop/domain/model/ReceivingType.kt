package ru.syneren.eshop.domain.model

import kotlinx.serialization.Serializable

enum class ReceivingType(val title: String) {
    COURIER_DELIVERY("Доставка курьером"),
    PICKUP("Самовывоз")
}

/** An interval of a receiving day, "HH:mm" to "HH:mm". */
@Serializable
data class ReceivingTime(val from: String, val to: String)

/** A district of a city, to deliver to. */
@Serializable
data class District(val id: String, val name: String)
