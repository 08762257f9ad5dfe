package ru.syneren.eshop.api

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.syneren.eshop.domain.catalog.Category
import ru.syneren.eshop.App
import ru.syneren.eshop.domain.cart.Cart
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.domain.model.District
import ru.syneren.eshop.domain.model.OrderFields
import ru.syneren.eshop.domain.model.ReceivingType
import ru.syneren.eshop.domain.model.receiving.ReceivingDay
import ru.syneren.eshop.domain.shops.ShopFilter
import ru.syneren.eshop.domain.shops.ShopItem
import ru.syneren.eshop.entity.catalog.CatalogFilter
import ru.syneren.eshop.entity.catalog.FilterSearchQuery
import ru.syneren.eshop.entity.catalog.SortOrder
import ru.syneren.eshop.entity.shoppingCart.CartOrder
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod
import ru.syneren.eshop.model.banners.Banner
import ru.syneren.eshop.model.boards.Board
import ru.syneren.eshop.model.cities.City
import ru.syneren.eshop.presentation.products.ProductListType

@Serializable
data class ProductLinks(val androidShortLink: String? = null, val longLink: String)

/** A page of a product listing, with the listing's [title] and [filters]. */
@Serializable
data class ProductsPage(val title: String? = null, val products: List<CartItem>, val filters: List<CatalogFilter>, val hasMore: Boolean)

/**
 * The server's answer to an order: the order and its payment types, the bank's page for it, or the item of
 * the cart that is not available.
 */
@Serializable
data class OrderAnswer(
    val orderFields: OrderFields? = null,
    val paymentTypes: List<PaymentMethod.AvailableType> = emptyList(),
    val url: String? = null,
    val unavailableItemId: String? = null
)

/** The shop server's JSON client; its address is the setting [SERVER_URL] (call it off the main thread). */
object ShopApi {
    const val SETTINGS = "settings"
    const val SERVER_URL = "server_url"

    val json = Json { ignoreUnknownKeys = true }

    private val baseUrl: String
        get() = App.instance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(SERVER_URL, null)
            ?: throw IOException("The server address is not set")

    /** The answer to [path], or null when the server has no such thing. */
    fun <T> get(path: String, serializer: KSerializer<T>): T? =
        request("GET", path, null)?.let { json.decodeFromString(serializer, it) }

    /** The item [id], or its variant with the values [entries] when they are given. */
    fun item(id: String, entries: List<SelectedEntry>): CatalogItemWithRemains? = get(
        "items/$id" + if (entries.isEmpty()) "" else "?entries=" + entries.param(),
        CatalogItemWithRemains.serializer()
    )

    /** The [page] of the products of [categoryId], [ids] or [query] (those given), with the filter values of [filter]. */
    fun products(categoryId: String?, ids: List<String>?, query: String?, sort: SortOrder, filter: FilterSearchQuery, page: Int): ProductsPage = get(
        "products?" + query("category" to categoryId, "ids" to ids?.joinToString(","), "query" to query, "sort" to sort.name,
            "filters" to filter.values.param(), "page" to "$page"),
        ProductsPage.serializer()
    )!!

    fun <T> list(path: String, serializer: KSerializer<T>): List<T> = get(path, ListSerializer(serializer))!!

    fun favorites(): List<CartItem> = list("favorites", CartItem.serializer())

    fun productList(type: ProductListType): List<CartItem> = list("products/${type.name.lowercase()}", CartItem.serializer())

    /** The categories in [parentId], the root ones when null. */
    fun categories(parentId: String?): List<Category> = list("categories?" + query("parent" to parentId), Category.serializer())

    fun category(id: String): Category? = get("categories/$id", Category.serializer())

    fun banners(categoryId: String?): List<Banner> = list("banners?" + query("category" to categoryId), Banner.serializer())

    /** The cities, or those where orders are received the way of [receiving]. */
    fun cities(receiving: ReceivingType? = null): List<City> = list("cities?" + query("receiving" to receiving?.name), City.serializer())

    fun districts(cityId: String): List<District> = list("districts?" + query("city" to cityId), District.serializer())

    fun receivingDays(type: ReceivingType): List<ReceivingDay> = list("receiving?" + query("type" to type.name), ReceivingDay.serializer())

    fun paymentTypes(): List<PaymentMethod.AvailableType> = list("paymentTypes", serializer<PaymentMethod.AvailableType>())

    fun supportPhone(): String = get("supportPhone", JsonObject.serializer())!!.getValue("phone").jsonPrimitive.content

    /** Orders the cart with the [fields] entered; null when the cart is empty. */
    fun createOrder(fields: JsonObject): OrderAnswer? = request("POST", "orders", fields.toString())?.let { json.decodeFromString(OrderAnswer.serializer(), it) }

    fun selectedCity(): City? = get("cities/selected", City.serializer())

    fun selectCity(city: City) {
        request("PUT", "cities/selected", json.encodeToString(City.serializer(), city))
    }

    fun shops(cityId: String): List<ShopItem> = list("shops?" + query("city" to cityId), ShopItem.serializer())

    fun shop(id: String): ShopItem? = get("shops/$id", ShopItem.serializer())

    fun shopFilters(): List<ShopFilter> = list("shops/filters", ShopFilter.serializer())

    fun setFavoriteShop(id: String, favorite: Boolean): ShopItem =
        json.decodeFromString(ShopItem.serializer(), request(if (favorite) "PUT" else "DELETE", "favoriteShops/$id", null)!!)

    fun boards(): List<Board> = list("boards", Board.serializer())

    fun boardProducts(id: String): List<CartItem> = list("boards/$id", CartItem.serializer())

    fun clearFavorites() {
        request("DELETE", "favorites", null)
    }

    fun productLinks(id: String): ProductLinks = get("items/$id/links", ProductLinks.serializer())!!

    fun markViewed(id: String) {
        request("POST", "views/$id", null)
    }

    fun isFavorite(id: String): Boolean = request("GET", "favorites/$id", null) != null

    fun setFavorite(id: String, favorite: Boolean) {
        request(if (favorite) "PUT" else "DELETE", "favorites/$id", null)
    }

    /** The cart line of the item [id] (quantity 0 when it is not in the cart). */
    fun cartItem(id: String): CartItem = get("cart/items/$id", CartItem.serializer())!!

    fun setCartQuantity(id: String, quantity: Int): CartItem =
        json.decodeFromString(CartItem.serializer(), request("PUT", "cart/items/$id", """{"quantity":$quantity}""")!!)

    /** Places the order [number] to be paid by [type]: the address of the bank's payment page, when paid there. */
    fun placeOrder(number: String, type: PaymentMethod.AvailableType): String? =
        json.parseToJsonElement(request("POST", "orders/$number/payment", """{"method":"$type"}""")!!).jsonObject["url"]?.jsonPrimitive?.content

    fun payWithGooglePay(number: String, token: String) {
        request("POST", "orders/$number/googlePay", json.encodeToString(JsonObject.serializer(), JsonObject(mapOf("token" to JsonPrimitive(token)))))
    }

    fun cart(): Cart = get("cart", Cart.serializer())!!

    fun clearCart() {
        request("DELETE", "cart", null)
    }

    /** The orders, newest first. */
    fun orders(): List<CartOrder> = list("orders", CartOrder.serializer())

    fun latestOrder(): CartOrder? = get("orders/latest", CartOrder.serializer())

    /** One more of the [line]'s item in the cart. */
    fun addToCart(line: CartItem): CartItem = setCartQuantity(line.catalogItem.id, line.quantity + 1)

    /** The query string of the [params] that are given. */
    private fun query(vararg params: Pair<String, String?>) =
        params.filter { it.second != null }.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }

    private fun List<SelectedEntry>.param() = joinToString(",") { "${it.propertyId}:${it.valueId}" }

    fun request(method: String, path: String, body: String?): String? {
        val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            return when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> null
                in 200..299 -> connection.inputStream.use { it.readBytes().decodeToString() }
                else -> throw IOException("$method $path: HTTP $code")
            }
        } finally {
            connection.disconnect()
        }
    }
}
