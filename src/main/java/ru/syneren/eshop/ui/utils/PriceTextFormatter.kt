/*
 * Turns an amount into Russian-style grouped text with at most two decimals, followed by the
 * currency sign read from a string resource.
 */
package ru.syneren.eshop.ui.utils

import android.content.Context
import java.text.NumberFormat
import java.util.Locale
import ru.syneren.eshop.shared.core.domain.money.currency.BaseUnitOfAccounting

object PriceTextFormatter {
    /** "1 234,5 ₽": grouped, at most two decimals, then the currency sign. */
    fun format(value: Float, currency: BaseUnitOfAccounting, context: Context): String {
        // Locale ru uses a comma for decimals and a no-break space between digit groups, so
        // 1234.5f becomes "1 234,5".
        val number = NumberFormat.getNumberInstance(Locale("ru")).apply { maximumFractionDigits = 2 }
        return number.format(value) + " " + context.getString(currency.signRes)
    }
}
