package ru.syneren.eshop.domain.cart

import kotlinx.serialization.Serializable
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains

/** A cart line: [quantity] of [catalogItem] for [totalPrice]. */
@Serializable
data class CartItem(val catalogItem: CatalogItemWithRemains, val quantity: Int, val totalPrice: Float) {
    val isInPushcart: Boolean get() = quantity > 0

    /** The line's quantity changed by [change], kept within 1 and [MAX_QUANTITY]. */
    fun quantityChangedBy(change: Int) = (quantity + change).coerceIn(1, MAX_QUANTITY)

    companion object {
        const val MAX_QUANTITY = 99
    }
}

/** The cart: its lines and their total. */
@Serializable
data class Cart(val items: List<CartItem>, val totalPrice: Float)

/** The lines with [line] in place of the line of its item. */
fun List<CartItem>.replacing(line: CartItem) = map { if (it.catalogItem.id == line.catalogItem.id) line else it }
