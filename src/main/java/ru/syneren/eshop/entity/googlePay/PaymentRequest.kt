/*
 * Models a Google Pay payment data request for kotlinx.serialization, with the payment methods
 * kept as raw JSON objects under allowedPaymentMethods and the enums encoded by their names.
 */
package ru.syneren.eshop.entity.googlePay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A Google Pay payment data request, in the JSON that PaymentDataRequest.fromJson takes. */
@Serializable
data class PaymentRequest(
    val orderInfo: OrderInfo,
    @SerialName("allowedPaymentMethods") val paymentTypes: List<JsonObject>,
    val transactionInfo: TransactionInfo,
    val apiVersion: Int,
    val apiVersionMinor: Int
)

@Serializable
data class OrderInfo(val orderNumber: String)

/**
 * totalPrice is a string, so the caller formats the amount itself.
 */
@Serializable
data class TransactionInfo(val currencyCode: String, val totalPriceStatus: TotalPriceType, val totalPrice: String, val checkoutOption: PurchaseFlow)

enum class TotalPriceType { NOT_CURRENTLY_KNOWN, ESTIMATED, FINAL }

enum class PurchaseFlow { DEFAULT, COMPLETE_IMMEDIATE_PURCHASE }
