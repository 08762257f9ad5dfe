/*
 * Lists shop filters as check boxes. Whether a box is ticked is asked from the caller on each bind
 * and is not kept here. By the time the click listener runs, the box has already flipped, so its
 * new state goes to onToggle together with the filter and its position.
 */
package ru.syneren.eshop.screens.shops.filters

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import ru.syneren.eshop.domain.shops.ShopFilter

/** A box a filter, ticked as [isCheckedLookup] says; a tap hands the filter, its new state and position to [onToggle]. */
class ShopFilterAdapter(
    private val isCheckedLookup: (ShopFilter) -> Boolean,
    private val onToggle: (ShopFilter, Boolean, Int) -> Unit
) : RecyclerView.Adapter<ShopFilterAdapter.FilterHolder>() {
    class FilterHolder(val box: CheckBox) : RecyclerView.ViewHolder(box)

    private var items = emptyList<ShopFilter>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<ShopFilter>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * The position is read when the box is tapped, so after a setItems call it refers to the new
     * list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FilterHolder(CheckBox(parent.context)).also { holder ->
        holder.box.setOnClickListener { holder.bindingAdapterPosition.let { onToggle(items[it], holder.box.isChecked, it) } }
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {
        holder.box.text = items[position].title
        // Asking isCheckedLookup on every bind resets a recycled box that still shows another
        // filter's state.
        holder.box.isChecked = isCheckedLookup(items[position])
    }
}
