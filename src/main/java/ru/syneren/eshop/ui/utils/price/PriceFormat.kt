package ru.syneren.eshop.ui.utils.price

import android.content.Context
import ru.syneren.eshop.shared.core.domain.money.currency.BaseUnitOfAccounting
import ru.syneren.eshop.ui.utils.PriceTextFormatter

/** The price in [currency], converted at [currencyRate]. */
fun Float.format(currencyRate: Float, currency: BaseUnitOfAccounting, context: Context): String =
    PriceTextFormatter.format(this * currencyRate, currency, context)
