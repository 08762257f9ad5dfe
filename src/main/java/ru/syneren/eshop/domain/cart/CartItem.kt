package ru.syneren.eshop.domain.cart

import kotlinx.serialization.Serializable
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains

/** A cart line: [quantity] of [catalogItem] for [totalPrice]. */
@Serializable
data class CartItem(val catalogItem: CatalogItemWithRemains, val quantity: Int, val totalPrice: Float)
