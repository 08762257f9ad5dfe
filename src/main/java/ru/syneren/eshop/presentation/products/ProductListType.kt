package ru.syneren.eshop.presentation.products

import ru.eshop.vesna.R

/** A strip of products: those viewed, newest first, or those the shop recommends. */
enum class ProductListType(val titleRes: Int) {
    RECENT(R.string.productList_recent),
    RECOMMENDATIONS(R.string.productList_recommendations)
}
