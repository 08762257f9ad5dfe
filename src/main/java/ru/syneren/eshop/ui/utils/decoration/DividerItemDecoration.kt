/*
 * Draws bars of the given colour in the gaps RecyclerView leaves below accepted rows, and above
 * row 0 when isFavorite is set. getItemOffsets reserves each gap and onDraw paints into it, so
 * both must pick the same rows, which they do through hasDivider. The bars are painted before the
 * rows, underneath them.
 */
package ru.syneren.eshop.ui.utils.decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

/**
 * A line of [dividerColor] and [dividerThickness] below each row whose position [lastItemPredicate]
 * accepts, indented by [leftInset]; [isFavorite]: the list is under the favourites row, so a line tops its first row too.
 */
class DividerItemDecoration(
    dividerColor: Int,
    private val dividerThickness: Int,
    private val leftInset: Int = 0,
    private val isFavorite: Boolean = false,
    private val lastItemPredicate: (Int, RecyclerView) -> Boolean = { _, _ -> true }
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = dividerColor }

    // Rows being removed or not yet bound report NO_POSITION; they get no gap, so the predicate
    // never receives -1.
    private fun hasDivider(view: View, parent: RecyclerView) =
        parent.getChildAdapterPosition(view).let { it != RecyclerView.NO_POSITION && lastItemPredicate(it, parent) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (hasDivider(view, parent)) outRect.bottom = dividerThickness
        // The top gap ignores the predicate, so with isFavorite set row 0 can have a line both
        // above and below it.
        if (isFavorite && parent.getChildAdapterPosition(view) == 0) outRect.top = dividerThickness
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (child in parent.children.filter { hasDivider(it, parent) }) {
            // The bar fills the gap from getItemOffsets: from the row's bottom down by
            // dividerThickness, starting leftInset to the right of the row's left edge.
            canvas.drawRect((child.left + leftInset).toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + dividerThickness).toFloat(), paint)
        }
        // Only the first child is tested, so the top line is drawn only while adapter row 0 is
        // that child.
        parent.getChildAt(0)?.takeIf { isFavorite && parent.getChildAdapterPosition(it) == 0 }?.let { first ->
            canvas.drawRect((first.left + leftInset).toFloat(), (first.top - dividerThickness).toFloat(), first.right.toFloat(), first.top.toFloat(), paint)
        }
    }
}
