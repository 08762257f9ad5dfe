package ru.syneren.eshop.domain.cart

import kotlinx.serialization.Serializable
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains

/** A cart line: [quantity] of [catalogItem] for [totalPrice]. */
@Serializable
data class CartItem(val catalogItem: CatalogItemWithRemains, val quantity: Int, val totalPrice: Float) {
    val isInPushcart: Boolean get() = quantity > 0
}

/** The lines with [line] in place of the line of its item. */
fun List<CartItem>.replacing(line: CartItem) = map { if (it.catalogItem.id == line.catalogItem.id) line else it }
