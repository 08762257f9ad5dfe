// Stand-in for the shop's backend server: a small HTTP JSON server over the data file shop.json
// (catalog items), keeping what the app sends in memory. Compiled for the tests and the start only.
package ru.syneren.eshop.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ShopServer(dataFile: File = File("stubs/server/shop.json")) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val items = data.getValue("items").jsonArray.associateBy { it.jsonObject.getValue("id").jsonPrimitive.content }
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
        val body: JsonElement? = synchronized(this) {
            when {
                path.size == 2 && path[0] == "items" -> items[path[1]]
                else -> null
            }
        }
        val bytes = (body ?: JsonObject(emptyMap())).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
