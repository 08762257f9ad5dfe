/*
 * Builds a catalog item's gallery: the tabs it has content for, description before attributes, and
 * its image addresses.
 */
package ru.syneren.eshop.domain.catalog

sealed class ProductGalleryTab

data class DescriptionTab(val description: String) : ProductGalleryTab()

data class AttributesTab(val attributes: List<ProductAttribute>) : ProductGalleryTab()

/** The item's description and attribute pages, and [pages], the image addresses for the gallery. */
class ProductGallery(tabs: List<ProductGalleryTab>, val pages: List<String>) : List<ProductGalleryTab> by tabs

object ProductGalleryFactory {
    /**
     * With a blank description, two attributes and null images, the result is one AttributesTab
     * and pages of just [mainImage].
     */
    fun create(item: CatalogItemWithRemains) = ProductGallery(
        listOfNotNull(
            item.description.takeIf { it.isNotBlank() }?.let(::DescriptionTab),
            item.attributes.takeIf { it.isNotEmpty() }?.let(::AttributesTab)
        ),
        item.images.orEmpty().ifEmpty { listOf(item.mainImage) }
    )
}
