/*
 * Builds cart rows in code, without a layout file. Each row is a horizontal LinearLayout holding a
 * weighted text column, then the minus button, the quantity and the plus button. Click listeners
 * are set once per holder in onCreateViewHolder. They look up the line by the holder's current
 * position when tapped, so they stay correct after ListAdapter diffs the list by catalog item id.
 * onBindViewHolder only fills in the text and the buttons' enabled states.
 */
package ru.syneren.eshop.presentation.cart.main.adapter

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.ui.ItemDiffCallback
import ru.syneren.eshop.ui.utils.PriceTextFormatter

/**
 * A row a cart line: the item's name and the line's total, then "−", the quantity and "+" (not while
 * [isLoading]); a tap on the row opens it, a swipe ([onSwiped]) takes it away.
 */
class CartAdapter(
    private val onPressed: (CartItem) -> Unit,
    private val onIncrease: (CartItem) -> Unit,
    private val onReduce: (CartItem) -> Unit,
    private val onSwipeDelete: (CartItem) -> Unit,
    private val isLoading: Boolean
) : ListAdapter<CartItem, CartAdapter.LineHolder>(ItemDiffCallback { a, b -> a.catalogItem.id == b.catalogItem.id }) {
    // buttons always has two entries: index 0 is minus and index 1 is plus, and the other methods
    // rely on that order.
    class LineHolder(val row: LinearLayout, val text: TextView, val quantity: TextView, val buttons: List<Button>) : RecyclerView.ViewHolder(row)

    // Turns the position into its line when called and hands the delete callback the line, not the
    // index.
    fun onSwiped(position: Int) = onSwipeDelete(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineHolder {
        val context = parent.context
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dip(16), dip(8), dip(8), dip(8))
            // Turned off so the children are centred by gravity instead of being lined up on the
            // text's first baseline.
            isBaselineAligned = false
            gravity = Gravity.CENTER_VERTICAL
        }
        val holder = LineHolder(row, TextView(context), TextView(context), listOf(Button(context).apply { text = "−" }, Button(context).apply { text = "+" }))
        /**
         * Width 0 with weight 1 gives the text whatever width the buttons and quantity leave, so
         * long names wrap instead of pushing the buttons out.
         */
        row.addView(holder.text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        listOf(holder.buttons[0], holder.quantity, holder.buttons[1]).forEach(row::addView)
        /**
         * The line is read on each tap rather than captured here, because a holder is reused for
         * other lines.
         */
        val line = { getItem(holder.bindingAdapterPosition) }
        row.setOnClickListener { onPressed(line()) }
        holder.buttons[0].setOnClickListener { onReduce(line()) }
        holder.buttons[1].setOnClickListener { onIncrease(line()) }
        return holder
    }

    override fun onBindViewHolder(holder: LineHolder, position: Int) {
        val line = getItem(position)
        holder.text.text = line.catalogItem.name + "\n" + PriceTextFormatter.format(line.totalPrice, line.catalogItem.currency, holder.row.context)
        holder.quantity.text = line.quantity.toString()
        // Minus is off at quantity 1 (1 > 1 is false), so a line cannot drop to 0 here; the row
        // goes away by swipe instead. isLoading is fixed for the adapter's lifetime, so it
        // disables both buttons on every row.
        holder.buttons[0].isEnabled = !isLoading && line.quantity > 1
        // Plus is off once the line reaches CartItem.MAX_QUANTITY.
        holder.buttons[1].isEnabled = !isLoading && line.quantity < CartItem.MAX_QUANTITY
    }
}
