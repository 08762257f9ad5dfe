package ru.syneren.eshop.presentation.cart.main.swipe

import androidx.recyclerview.widget.RecyclerView
import ru.syneren.eshop.ui.catalog.favorites.swipe.SwipeActionCallback

/** Hands the position of a row swiped away to [onSwipedAt]. */
class SwipeCallback(private val onSwipedAt: (Int) -> Unit) : SwipeActionCallback() {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = onSwipedAt(viewHolder.bindingAdapterPosition)
}
