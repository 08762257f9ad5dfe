package ru.syneren.eshop.domain.catalog

/** The unit a price is given for, with its short name. */
enum class PriceUnit(val title: String) {
    PIECE("шт"),
    KILOGRAM("кг"),
    LITRE("л")
}
