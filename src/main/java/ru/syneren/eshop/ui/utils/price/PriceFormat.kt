/*
 * Formats prices through PriceTextFormatter: an extension that converts by a rate into any
 * currency, and a rouble formatter that can add a per-unit suffix.
 */
package ru.syneren.eshop.ui.utils.price

import android.content.Context
import java.text.NumberFormat
import java.util.Locale
import ru.syneren.eshop.domain.catalog.PriceUnit
import ru.syneren.eshop.shared.core.domain.money.currency.BaseUnitOfAccounting
import ru.syneren.eshop.ui.utils.PriceTextFormatter

/** The price in [currency], converted at [currencyRate]. */
fun Float.format(currencyRate: Float, currency: BaseUnitOfAccounting, context: Context): String =
    PriceTextFormatter.format(this * currencyRate, currency, context)

object PriceFormatter {
    /** "1 490 ₽" for one piece, else the [quantity] of [unit] too: "89 ₽ / кг", "45 ₽ / 0,5 л". */
    @JvmStatic
    fun format(price: Float, quantity: Float, unit: PriceUnit, context: Context): String {
        val text = PriceTextFormatter.format(price, BaseUnitOfAccounting.RUB, context)
        // Only one single piece prints the bare price; any other unit keeps its suffix even at
        // quantity 1.
        if (unit == PriceUnit.PIECE && quantity == 1f) return text
        // A quantity of 1 is left out of the suffix, giving "89 ₽ / кг" rather than "89 ₽ / 1 кг".
        val amount = if (quantity == 1f) "" else NumberFormat.getNumberInstance(Locale("ru")).format(quantity) + " "
        return "$text / $amount${unit.title}"
    }
}
