/*
 * A city as the server sends it, by id and name.
 */
package ru.syneren.eshop.model.cities

import kotlinx.serialization.Serializable

@Serializable
data class City(val id: String, val name: String)
