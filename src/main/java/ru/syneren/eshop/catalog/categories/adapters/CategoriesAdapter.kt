package ru.syneren.eshop.catalog.categories.adapters

import ru.syneren.eshop.domain.catalog.Category
import ru.syneren.eshop.ui.TextRowsAdapter

/** A row a category: its title. */
class CategoriesAdapter(onClick: (Category) -> Unit) : TextRowsAdapter<Category>(Category::title, onClick)
