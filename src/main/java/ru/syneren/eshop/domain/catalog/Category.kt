package ru.syneren.eshop.domain.catalog

import kotlinx.serialization.Serializable

/** A catalog category. */
@Serializable
data class Category(val id: String, val title: String, val hasSubcategories: Boolean = false)
