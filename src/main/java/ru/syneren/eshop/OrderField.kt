package ru.syneren.eshop

/** What an order view shows of an order. */
enum class OrderField(val title: String) {
    NUMBER("Заказ"),
    STATUS("Статус"),
    ADDRESS("Адрес"),
    TOTAL("Сумма")
}
