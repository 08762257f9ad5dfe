package ru.syneren.eshop.domain.catalog

import kotlinx.serialization.Serializable
import ru.syneren.eshop.shared.core.domain.money.currency.BaseUnitOfAccounting

/**
 * A catalog item as the server gives it; [price] is the regular price, [discountPrice] 0 when there is none,
 * both for [unitQuantity] of [priceUnit].
 */
@Serializable
data class CatalogItemWithRemains(
    val id: String,
    val name: String,
    val price: Float,
    val discountPrice: Float = 0f,
    val currency: BaseUnitOfAccounting = BaseUnitOfAccounting.RUB,
    val currencyRate: Float = 1f,
    val volumeText: String? = null,
    val badgeText: String? = null,
    val badgeColor: String = "E53935",
    val mainImage: String = "",
    val images: List<String>? = null,
    val description: String = "",
    val attributes: List<ProductAttribute> = emptyList(),
    val properties: List<ProductProperty> = emptyList(),
    val subtitle: String? = null,
    val unitQuantity: Float = 1f,
    val priceUnit: PriceUnit = PriceUnit.PIECE,
    val isUnavailable: Boolean = false
) {
    val regularPrice: Float get() = price
    val hasDiscount: Boolean get() = discountPrice > 0f && discountPrice < price
    val displayPrice: Float get() = if (hasDiscount) discountPrice else price
    val selectedEntries: List<SelectedEntry> get() = properties.mapNotNull { property -> property.selectedId?.let { SelectedEntry(property.entry.id, it) } }
}

@Serializable
data class ProductAttribute(val name: String, val value: String)

/** A property the buyer chooses (volume, colour): its [values] and the one this item has. */
@Serializable
data class ProductProperty(val entry: PropertyEntry, val values: List<PropertyEntry>, val selectedId: String? = null)

@Serializable
data class PropertyEntry(val id: String, val name: String)

/** The value [valueId] chosen for the property [propertyId]. */
@Serializable
data class SelectedEntry(val propertyId: String, val valueId: String)
