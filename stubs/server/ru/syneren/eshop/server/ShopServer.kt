// Stand-in for the shop's backend server: a small HTTP JSON server over the data file shop.json
// (catalog items and categories, filters, page size, banners, cities and districts, shops, boards, receiving
// times, payment types and page, support phone, share address), keeping what the app sends (cart, orders,
// favourites, favourite shops, views, the chosen city) in memory.
// Compiled for the tests and the start only.
package ru.syneren.eshop.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
    private val items = list("items").associateBy { it.string("id")!! }
    private val categories = list("categories").associateBy { it.string("id")!! }
    private val cart = mutableMapOf<String, Int>()
    private val favorites = mutableSetOf<String>()
    private val favoriteShops = mutableSetOf<String>()
    private val views = mutableListOf<String>()
    private var city: JsonElement? = null
    private val orders = linkedMapOf<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** While set, every request fails (HTTP 503), for the tests of the app's failed loads. */
    @Volatile var isDown = false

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
        val answer = if (isDown) null else synchronized(this) { route(exchange.requestMethod, path, exchange.requestURI.rawQuery, body) }
        val bytes = (answer ?: JsonObject(emptyMap())).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (isDown) 503 else if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The answer to a request, or null for "not found". */
    private fun route(method: String, path: List<String>, query: String?, body: String): JsonElement? {
        if (method == "GET" && path.size == 3 && path[2] == "links") return items[path[1]]?.let { links(path[1]) }
        if (method == "POST" && path.size == 3 && path[0] == "orders") return pay(path[1], path[2], Json.parseToJsonElement(body).jsonObject)
        val params = query?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }.orEmpty()
        when ("$method ${path.joinToString("/")}") {
            "GET products" -> return products(params)
            "GET products/recent" -> return lines(views)
            "GET products/recommendations" -> return lines(items.keys.filter { items.getValue(it)["recommended"] != null })
            "GET categories" -> return JsonArray(categories.values.filter { it.string("parentId") == params["parent"] }.map(::category))
            "GET banners" -> return JsonArray(list("banners").filter { it.string("category") == params["category"] })
            "GET cities" -> return JsonArray(list("cities").filter { city -> params["receiving"].let { it == null || JsonPrimitive(it) in city.getValue("receiving").jsonArray } })
            "GET districts" -> return JsonArray(list("districts").filter { it.string("cityId") == params["city"] })
            "GET receiving" -> return JsonArray((1L..3L).map { day ->
                buildJsonObject { put("date", LocalDate.now().plusDays(day).toString()); put("times", data.getValue("receivingTimes").jsonObject.getValue(params["type"]!!)) }
            })
            "GET paymentTypes" -> return data.getValue("paymentTypes")
            "GET supportPhone" -> return buildJsonObject { put("phone", data.string("supportPhone")) }
            "GET cities/selected" -> return city
            "PUT cities/selected" -> return Json.parseToJsonElement(body).also { city = it }
            "GET boards" -> return data.getValue("boards")
            "GET shops" -> return JsonArray(list("shops").filter { it.string("cityId") == params["city"] }.map(::shopItem))
            "GET shops/filters" -> return data.getValue("shopFilters")
            "POST orders" -> return createOrder(Json.parseToJsonElement(body).jsonObject)
            "GET orders" -> return JsonArray(orders.values.reversed())
            "GET orders/latest" -> return orders.values.lastOrNull()
            "GET cart" -> return buildJsonObject {
                put("items", lines(cart.keys))
                put("totalPrice", cartTotal())
            }
            "DELETE cart" -> return JsonObject(emptyMap()).also { cart.clear() }
            "GET favorites" -> return lines(favorites)
            "DELETE favorites" -> return JsonObject(emptyMap()).also { favorites.clear() }
        }
        val id = path.last()
        val item = items[id]
        return when ("$method ${path.dropLast(1).joinToString("/")}") {
            "GET items" -> variant(item, params["entries"])
            "GET categories" -> categories[id]?.let(::category)
            "GET orders" -> orders[id]
            "GET shops" -> list("shops").find { it.string("id") == id }?.let(::shopItem)
            "PUT favoriteShops", "DELETE favoriteShops" -> list("shops").find { it.string("id") == id }?.let {
                if (method == "PUT") favoriteShops.add(id) else favoriteShops.remove(id)
                shopItem(it)
            }
            "GET boards" -> list("boards").find { it.string("id") == id }?.let { lines(it.getValue("products").jsonArray.map { p -> p.jsonPrimitive.content }) }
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

    /** A page of the items of a category, ids or name query, with the filter values they have, filtered and sorted. */
    private fun products(params: Map<String, String>): JsonObject {
        val text = params["query"]?.lowercase()
        val ids = params["ids"]?.split(',')
        val listed = items.values.filter { item ->
            params["category"].let { it == null || inCategory(item.string("category"), it) } &&
                (ids == null || item.string("id") in ids) && (text == null || text in item.string("name")!!.lowercase())
        }
        val chosen = params["filters"].orEmpty().split(',').filter { it.isNotEmpty() }.groupBy({ it.substringBefore(':') }, { it.substringAfter(':') })
        val matching = listed.filter { item -> chosen.all { (filter, values) -> item.filterValue(filter) in values } }
        val sorted = when (params["sort"]) {
            "ABC" -> matching.sortedBy { it.string("name") }
            "PRICE_MAX" -> matching.sortedByDescending(::unitPrice)
            else -> matching.sortedBy(::unitPrice)
        }
        val filters = list("filters").mapNotNull { filter ->
            val id = filter.getValue("entry").jsonObject.string("id")!!
            val values = filter.getValue("values").jsonArray.filter { value -> listed.any { it.filterValue(id) == value.jsonObject.string("id") } }
            if (values.isEmpty()) null else JsonObject(mapOf("filter" to JsonObject(filter + ("values" to JsonArray(values)))))
        }
        val size = data.getValue("pageSize").jsonPrimitive.int
        val page = params["page"]?.toInt() ?: 0
        return buildJsonObject {
            categories[params["category"]]?.let { put("title", it.string("title")) }
            put("products", JsonArray(sorted.drop(page * size).take(size).map(::cartLine)))
            put("filters", JsonArray(filters))
            put("hasMore", sorted.size > (page + 1) * size)
        }
    }

    /**
     * An order of the cart's lines with the [fields] entered (the cart is emptied), to be paid on the bank's page
     * when its payment type is CARD_ONLINE; none when the cart is empty or has an item that is not available.
     */
    private fun createOrder(fields: JsonObject): JsonObject? {
        if (cart.isEmpty()) return null
        cart.keys.find { items.getValue(it)["isUnavailable"] != null }?.let { return buildJsonObject { put("unavailableItemId", it) } }
        val number = "${1001 + orders.size}"
        val total = cartTotal()
        val address = if (fields.string("receivingType") == "PICKUP") fields.string("SHOP") else
            listOfNotNull(fields.string("CITY"), fields.string("STREET"), fields.string("HOUSE"), fields.string("APARTMENT")?.let { "кв. $it" }).joinToString(", ")
        orders[number] = JsonObject(fields + mapOf("number" to JsonPrimitive(number), "total" to JsonPrimitive(total), "lines" to lines(cart.keys),
            "address" to JsonPrimitive(address), "status" to JsonPrimitive("Новый")))
        cart.clear()
        if (fields.string("paymentType") == "CARD_ONLINE") return pay(number, "payment", buildJsonObject { put("method", "CARD_ONLINE") })
        return buildJsonObject {
            put("orderFields", buildJsonObject { put("orderNumber", number); put("totalPrice", total) })
            put("paymentTypes", data.getValue("paymentTypes"))
        }
    }

    /** Places the order [number] with the payment method of [body], or pays it with the Google Pay token of [body]. */
    private fun pay(number: String, action: String, body: JsonObject): JsonObject? {
        val order = orders[number] ?: return null
        val status = JsonPrimitive(if (action == "googlePay") "Оплачен" else "Принят")
        orders[number] = JsonObject(order + body + ("status" to status) + if (action == "googlePay") mapOf("paid" to JsonPrimitive(true)) else emptyMap())
        if (action != "payment" || body.string("method") != "CARD_ONLINE") return JsonObject(emptyMap())
        return buildJsonObject { put("url", data.string("paymentPage") + number) }
    }

    private fun list(key: String) = data.getValue(key).jsonArray.map { it.jsonObject }

    private fun lines(ids: Collection<String>) = JsonArray(ids.mapNotNull(items::get).map(::cartLine))

    private fun shopItem(shop: JsonObject) = JsonObject(mapOf("shop" to shop, "isFavorites" to JsonPrimitive(shop.string("id") in favoriteShops)))

    private fun category(category: JsonObject) =
        JsonObject(category + ("hasSubcategories" to JsonPrimitive(categories.values.any { it.string("parentId") == category.string("id") })))

    private fun inCategory(category: String?, id: String): Boolean =
        category != null && (category == id || inCategory(categories[category]?.string("parentId"), id))

    private fun JsonObject.filterValue(filter: String) = (get("filters") as? JsonObject)?.string(filter)

    private fun links(id: String) = buildJsonObject {
        val base = data.string("shareBase")
        put("androidShortLink", "${base}i/$id")
        put("longLink", "${base}catalog/items/$id")
    }

    private fun unitPrice(item: JsonObject): Float {
        val price = item["price"]!!.jsonPrimitive.float
        val discount = item["discountPrice"]?.jsonPrimitive?.float ?: 0f
        return if (discount > 0f && discount < price) discount else price
    }

    private fun cartTotal() = cart.entries.sumOf { (id, quantity) -> unitPrice(items.getValue(id)).toDouble() * quantity }

    private fun cartLine(item: JsonObject): JsonObject {
        val quantity = cart[item.string("id")] ?: 0
        return JsonObject(mapOf("catalogItem" to item, "quantity" to JsonPrimitive(quantity), "totalPrice" to JsonPrimitive(unitPrice(item) * quantity)))
    }

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.content
}
