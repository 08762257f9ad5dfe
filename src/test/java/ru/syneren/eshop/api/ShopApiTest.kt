/*
 * Checks ShopApi.get against the server ShopRun starts: a known item decodes to JSON, and an
 * unknown id comes back as null.
 */
package ru.syneren.eshop.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syneren.eshop.ShopRun

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {
    @Test
    fun itemRequestFindsAnItemAndAnswersAnUnknownIdAsNotFound() = ShopRun().use {
        assertEquals("Чайник электрический", ShopApi.get("items/1", JsonObject.serializer())!!["name"]!!.jsonPrimitive.content)
        // An id the server lacks yields null rather than an exception.
        assertNull(ShopApi.get("items/404", JsonObject.serializer()))
    }
}
