// Stand-in for the shop's backend server: a small HTTP JSON server over the data file shop.json
// (catalog items, share address), keeping what the app sends (cart, favourites, views) in memory.
// Compiled for the tests and the start only.
package ru.syneren.eshop.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ShopServer(dataFile: File = File("stubs/server/shop.json")) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val items = data.getValue("items").jsonArray.map { it.jsonObject }.associateBy { it.string("id")!! }
    private val cart = mutableMapOf<String, Int>()
    private val favorites = mutableSetOf<String>()
    private val views = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts on a free port and gives the base URL. */
    fun start(): String {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        val answer = synchronized(this) { route(exchange.requestMethod, path, exchange.requestURI.query, body) }
        val bytes = (answer ?: JsonObject(emptyMap())).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The answer to a request, or null for "not found". */
    private fun route(method: String, path: List<String>, query: String?, body: String): JsonElement? {
        if (method == "GET" && path.size == 3 && path[2] == "links") return items[path[1]]?.let { links(path[1]) }
        val id = path.last()
        val item = items[id]
        return when ("$method ${path.dropLast(1).joinToString("/")}") {
            "GET items" -> variant(item, query?.removePrefix("entries="))
            "POST views" -> item?.let { views.remove(id); views.add(0, id); JsonObject(emptyMap()) }
            "GET favorites" -> JsonObject(emptyMap()).takeIf { id in favorites }
            "PUT favorites" -> item?.let { favorites.add(id); JsonObject(emptyMap()) }
            "DELETE favorites" -> JsonObject(emptyMap()).also { favorites.remove(id) }
            "GET cart/items" -> item?.let { cartLine(it) }
            "PUT cart/items" -> item?.let {
                val quantity = Json.parseToJsonElement(body).jsonObject.getValue("quantity").jsonPrimitive.int
                if (quantity > 0) cart[id] = quantity else cart.remove(id)
                cartLine(it)
            }
            else -> null
        }
    }

    /** The item of [item]'s group whose chosen values include every "property:value" of [entries]. */
    private fun variant(item: JsonObject?, entries: String?): JsonObject? {
        if (item == null || entries == null) return item
        val wanted = entries.split(',').map { it.substringBefore(':') to it.substringAfter(':') }
        return items.values.filter { it.string("group") == item.string("group") }.firstOrNull { candidate ->
            val chosen = candidate["properties"]?.jsonArray.orEmpty().associate {
                it.jsonObject.getValue("entry").jsonObject.string("id") to it.jsonObject.string("selectedId")
            }
            wanted.all { (property, value) -> chosen[property] == value }
        }
    }

    private fun links(id: String) = buildJsonObject {
        val base = data.string("shareBase")
        put("androidShortLink", "${base}i/$id")
        put("longLink", "${base}catalog/items/$id")
    }

    private fun cartLine(item: JsonObject): JsonObject {
        val quantity = cart[item.string("id")] ?: 0
        val price = item["price"]!!.jsonPrimitive.float
        val discount = item["discountPrice"]?.jsonPrimitive?.float ?: 0f
        val unitPrice = if (discount > 0f && discount < price) discount else price
        return JsonObject(mapOf("catalogItem" to item, "quantity" to JsonPrimitive(quantity), "totalPrice" to JsonPrimitive(unitPrice * quantity)))
    }

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.content
}
