package ru.syneren.eshop.entity.catalog

import kotlinx.serialization.Serializable
import ru.syneren.eshop.domain.catalog.ProductProperty
import ru.syneren.eshop.domain.catalog.SelectedEntry

enum class SortOrder { ABC, PRICE_MIN, PRICE_MAX }

/** A filter of a product listing: the values that its products have. */
@Serializable
data class CatalogFilter(val filter: ProductProperty)

/** The filter values ticked: a product matches when it has one of the ticked values of each filter. */
@Serializable
data class FilterSearchQuery(val values: List<SelectedEntry> = emptyList())
