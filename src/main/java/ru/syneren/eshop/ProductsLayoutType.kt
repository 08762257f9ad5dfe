package ru.syneren.eshop

import android.content.Context
import ru.syneren.eshop.api.ShopApi

/** How product lists lay out their rows: the setting [SETTING], [GRID] unless it says otherwise. */
enum class ProductsLayoutType {
    LIST,
    GRID;

    companion object {
        const val SETTING = "products_layout"

        fun fromSettings() = valueOf(App.instance.getSharedPreferences(ShopApi.SETTINGS, Context.MODE_PRIVATE).getString(SETTING, null) ?: GRID.name)
    }
}
