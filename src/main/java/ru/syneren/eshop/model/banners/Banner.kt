package ru.syneren.eshop.model.banners

import kotlinx.serialization.Serializable

/**
 * A banner of the catalog, and where it leads: the first given of a web page [url], a category's products
 * [categoryId], the products [productIds], the item [itemId], the board [boardId] or all the [boards].
 */
@Serializable
data class Banner(
    val id: String,
    val title: String,
    val image: String,
    val actionTitle: String? = null,
    val url: String? = null,
    val categoryId: String? = null,
    val productIds: List<String>? = null,
    val itemId: String? = null,
    val boardId: String? = null,
    val boards: Boolean = false
)
