package ru.syneren.eshop.screens.catalog.itemdetails.adapters

import ru.syneren.eshop.domain.catalog.ProductProperty
import ru.syneren.eshop.ui.TextRowsAdapter

/** A row a property: its name and chosen value; a tap opens its choices. */
class SelectablePropertiesAdapter(onPropertyClick: (ProductProperty) -> Unit) : TextRowsAdapter<ProductProperty>(
    { property -> property.entry.name + ": " + property.values.find { it.id == property.selectedId }?.name.orEmpty() }, onPropertyClick
)
