/*
 * Rebuilds a vertical list of TextViews, one for each chosen field of the order, whenever the
 * order or the field list changes. Nothing shows until an order is set. The fields default to
 * every OrderField in declaration order, and a given list keeps its own order and any repeats.
 */
package ru.syneren.eshop.ui.shoppingCart.orderCreation.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import ru.syneren.eshop.OrderField
import ru.syneren.eshop.entity.shoppingCart.CartOrder
import ru.syneren.eshop.shared.core.domain.money.currency.BaseUnitOfAccounting
import ru.syneren.eshop.ui.utils.PriceTextFormatter

/** An order: a line "title: value" each of its showed fields, all of them unless told otherwise. */
class OrderView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var fields = OrderField.values().toList()
    private var order: CartOrder? = null

    init {
        orientation = VERTICAL
    }

    fun setShowedFields(fields: List<OrderField>) {
        this.fields = fields
        show()
    }

    fun setOrder(order: CartOrder) {
        this.order = order
        show()
    }

    private fun show() {
        // Before setOrder has been called, changing the fields draws nothing.
        val order = order ?: return
        // Old rows are removed first, so each change redraws the list instead of adding to it.
        removeAllViews()
        for (field in fields) addView(TextView(context).apply {
            text = field.title + ": " + when (field) {
                OrderField.NUMBER -> order.number
                OrderField.STATUS -> order.status
                OrderField.ADDRESS -> order.address
                // The total is always formatted in roubles, whatever currency the order holds.
                OrderField.TOTAL -> PriceTextFormatter.format(order.total, BaseUnitOfAccounting.RUB, context)
            }
        })
    }
}
