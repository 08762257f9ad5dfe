package ru.syneren.eshop.entity.shoppingCart

import kotlinx.serialization.Serializable

/** An order made: its number, status, where it is received and its total. */
@Serializable
data class CartOrder(val number: String, val status: String, val address: String, val total: Float)
