/*
 * A ListAdapter that shows each item as one padded, full-width TextView, with the text taken from
 * the given function. Rows count as the same item and as unchanged only when the items are equal.
 * Subclasses can add to the binding, as PaymentMethodsAdapter does for colour.
 */
package ru.syneren.eshop.ui

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip

/** A row of [text] an item; a tap hands the item to [onClick]. */
open class TextRowsAdapter<T : Any>(private val text: (T) -> CharSequence, private val onClick: (T) -> Unit) :
    ListAdapter<T, TextRowsAdapter.TextHolder>(ItemDiffCallback { a, b -> a == b }) {
    class TextHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    // The click listener is set once for each holder and looks up the item at the holder's current
    // position when tapped.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextHolder(TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(dip(16), dip(16), dip(16), dip(16))
    }).also { holder -> holder.text.setOnClickListener { onClick(getItem(holder.bindingAdapterPosition)) } }

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        holder.text.text = text(getItem(position))
    }
}
