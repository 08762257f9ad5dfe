package m.a.a.a.b

/** The unit a price is given for, with its short name. */
enum class y(val title: String) {
    PIECE("шт"),
    KILOGRAM("кг"),
    LITRE("л")
}
