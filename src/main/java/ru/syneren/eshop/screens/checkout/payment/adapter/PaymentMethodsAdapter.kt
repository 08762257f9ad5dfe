/*
 * Extends the text-row adapter to mark one payment method. Each bound row compares its item with
 * the stored selection by equality and colours its text with the accent or the toolbar title
 * colour.
 */
package ru.syneren.eshop.screens.checkout.payment.adapter

import android.annotation.SuppressLint
import androidx.core.content.ContextCompat
import ru.eshop.vesna.R
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod
import ru.syneren.eshop.ui.TextRowsAdapter

/** A row a payment method, the selected one in the accent colour; a tap hands the method to [onSelected]. */
class PaymentMethodsAdapter(onSelected: (PaymentMethod) -> Unit) : TextRowsAdapter<PaymentMethod>({ it.type.title }, onSelected) {
    private var selected: PaymentMethod? = null

    fun setItems(items: List<PaymentMethod>) = submitList(items)

    @SuppressLint("NotifyDataSetChanged")
    fun setSelected(method: PaymentMethod?) {
        selected = method
        // Every row is bound again, since both the old and the new selected row change colour.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // When the selection is null, no row gets the accent colour.
        val color = if (getItem(position) == selected) R.color.accentColor else R.color.toolbarTitleTextColor
        holder.text.setTextColor(ContextCompat.getColor(holder.text.context, color))
    }
}
