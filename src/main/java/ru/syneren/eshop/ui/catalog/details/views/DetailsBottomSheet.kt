/*
 * A bottom sheet that lists one property: a bold heading with its name, then a row for each value,
 * with the value whose id matches selectedId in bold. The caller must set the property, the id to
 * report and the listener before the view is made. A tap sends that id and the value's id to the
 * listener. These values live in plain fields and are not saved in the instance state.
 */
package ru.syneren.eshop.ui.catalog.details.views

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.jetbrains.anko.dip
import ru.syneren.eshop.domain.catalog.ProductProperty

/** The choices of one property, the chosen one in bold; a tap hands the choice to the listener. */
class DetailsBottomSheet : BottomSheetDialogFragment() {
    interface ActionListener {
        fun onValueSelected(propertyId: String, valueId: String)
    }

    private var propertyId = ""
    private var property: ProductProperty? = null
    private var actionListener: ActionListener? = null

    fun setPropertyId(id: String) {
        propertyId = id
    }

    fun setProperty(property: ProductProperty) {
        this.property = property
    }

    fun setActionListener(listener: ActionListener) {
        actionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A local copy lets the null check below smart-cast the mutable field.
        val property = property
        fun row(text: String, bold: Boolean) = TextView(requireContext()).apply {
            this.text = text
            setPadding(dip(16), dip(16), dip(16), dip(16))
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // With no property set, the sheet is an empty layout.
            if (property == null) return@apply
            addView(row(property.entry.name, true))
            property.values.forEach { value ->
                addView(row(value.name, value.id == property.selectedId).apply {
                    // Reports propertyId as given to setPropertyId, not property.entry.id, since
                    // the two are set separately; the sheet does not dismiss itself after a tap.
                    setOnClickListener { actionListener?.onValueSelected(propertyId, value.id) }
                })
            }
        }
    }
}
