package ru.syneren.eshop.api

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.syneren.eshop.App
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.SelectedEntry

@Serializable
data class ProductLinks(val androidShortLink: String? = null, val longLink: String)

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
        "items/$id" + if (entries.isEmpty()) "" else "?entries=" + entries.joinToString(",") { "${it.propertyId}:${it.valueId}" },
        CatalogItemWithRemains.serializer()
    )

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
