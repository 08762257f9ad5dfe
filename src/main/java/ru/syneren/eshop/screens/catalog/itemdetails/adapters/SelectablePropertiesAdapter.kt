package ru.syneren.eshop.screens.catalog.itemdetails.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip
import ru.syneren.eshop.domain.catalog.ProductProperty
import ru.syneren.eshop.ui.ItemDiffCallback

/** A row a property: its name and chosen value; a tap opens its choices. */
class SelectablePropertiesAdapter(private val onPropertyClick: (ProductProperty) -> Unit) :
    ListAdapter<ProductProperty, SelectablePropertiesAdapter.PropertyHolder>(ItemDiffCallback { a, b -> a.entry.id == b.entry.id }) {
    class PropertyHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PropertyHolder(TextView(parent.context).apply {
        setPadding(dip(16), dip(16), dip(16), dip(16))
    }).also { holder -> holder.text.setOnClickListener { onPropertyClick(getItem(holder.bindingAdapterPosition)) } }

    override fun onBindViewHolder(holder: PropertyHolder, position: Int) {
        val property = getItem(position)
        holder.text.text = property.entry.name + ": " + property.values.find { it.id == property.selectedId }?.name.orEmpty()
    }
}
