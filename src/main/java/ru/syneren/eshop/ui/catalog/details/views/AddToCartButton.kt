package ru.syneren.eshop.ui.catalog.details.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.isVisible
import ru.eshop.vesna.R

/**
 * Inactive: one button that puts the item into the cart. Active (in the cart): the buttons that
 * take one less or one more around the line's total, or around "in the cart" when no total is given.
 */
class AddToCartButton(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val decreaseButton = Button(context).apply { text = "−" }
    private val pushcartButton = Button(context)
    private val increaseButton = Button(context).apply { text = "+" }

    init {
        listOf(decreaseButton, pushcartButton, increaseButton).forEach { addView(it) }
        setActive(false)
    }

    fun setOnPushcartButtonClickListener(listener: OnClickListener) = pushcartButton.setOnClickListener(listener)

    fun setOnIncreaseButtonClickListener(listener: OnClickListener) = increaseButton.setOnClickListener(listener)

    fun setOnDecreaseButtonClickListener(listener: OnClickListener) = decreaseButton.setOnClickListener(listener)

    fun setActive(active: Boolean) = show(active, context.getString(if (active) R.string.catalog_inCart else R.string.catalog_toCart))

    fun setActiveWithPrice(active: Boolean, price: String) = show(active, price)

    private fun show(active: Boolean, text: String) {
        pushcartButton.text = text
        decreaseButton.isVisible = active
        increaseButton.isVisible = active
    }
}
