package ru.syneren.eshop.domain.model

import kotlinx.serialization.Serializable

/** An order the server made, to be paid: its number and total. */
@Serializable
data class OrderFields(val orderNumber: String, val totalPrice: Float)
