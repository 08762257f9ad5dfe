/*
 * A focusable popup whose content is a vertical LinearLayout, built once from the items with a
 * padded TextView row for each. A row's click first dismisses the popup and then hands the row's
 * index and item to the single listener.
 */
package ru.syneren.eshop.screens.catalog.products.sort

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import org.jetbrains.anko.dip

/** A popup of [width] that lists [items] by [itemTitle]; a tap closes it and hands the item to the listener. */
class SortPopupWindow<T>(context: Context, width: Int, items: List<T>, itemTitle: (T) -> String) :
    PopupWindow(LinearLayout(context), width, ViewGroup.LayoutParams.WRAP_CONTENT, true) {
    private var listener: ((Int, T) -> Unit)? = null

    init {
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        (contentView as LinearLayout).orientation = LinearLayout.VERTICAL
        // The rows are fixed at construction, so showing other items needs a new popup.
        items.forEachIndexed { position, item ->
            (contentView as LinearLayout).addView(TextView(context).apply {
                text = itemTitle(item)
                setPadding(dip(16), dip(16), dip(16), dip(16))
                setOnClickListener {
                    dismiss()
                    // The listener is read at click time, so one set after construction still
                    // works; with none set, a tap only closes the popup.
                    listener?.invoke(position, item)
                }
            })
        }
    }

    fun setOnOrderSelectedListener(listener: (Int, T) -> Unit) {
        this.listener = listener
    }
}
