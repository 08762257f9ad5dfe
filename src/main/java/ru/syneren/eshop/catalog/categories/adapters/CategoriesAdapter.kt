package ru.syneren.eshop.catalog.categories.adapters

import m.a.a.a.b.g3
import ru.syneren.eshop.ui.TextRowsAdapter

/** A row a category: its title. */
class CategoriesAdapter(onClick: (g3) -> Unit) : TextRowsAdapter<g3>(g3::b, onClick)
