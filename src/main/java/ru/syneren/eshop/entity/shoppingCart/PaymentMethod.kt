package ru.syneren.eshop.entity.shoppingCart

/** A way to pay for an order, of those the server offers. */
data class PaymentMethod(val type: AvailableType) {
    enum class AvailableType(val title: String) {
        CASH("Наличными при получении"),
        CARD_ON_RECEIPT("Картой при получении"),
        CARD_ONLINE("Картой на сайте банка"),
        GOOGLE_PAY("Google Pay")
    }
}
