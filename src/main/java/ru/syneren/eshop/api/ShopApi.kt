package ru.syneren.eshop.api

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import ru.syneren.eshop.App

/** The shop server's JSON client; its address is the setting [SERVER_URL] (call it off the main thread). */
object ShopApi {
    const val SETTINGS = "settings"
    const val SERVER_URL = "server_url"

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val baseUrl: String
        get() = App.instance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(SERVER_URL, null)
            ?: throw IOException("The server address is not set")

    /** The answer to [path], or null when the server has no such thing. */
    fun <T> get(path: String, serializer: KSerializer<T>): T? =
        request("GET", path, null)?.let { json.decodeFromString(serializer, it) }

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
