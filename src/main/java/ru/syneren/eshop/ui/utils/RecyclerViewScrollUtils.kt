package ru.syneren.eshop.ui.utils

import androidx.recyclerview.widget.RecyclerView

object RecyclerViewScrollUtils {
    /** Calls [onEnd] each time [recyclerView] is scrolled, or laid out, with its last row in full view. */
    fun onEndReached(recyclerView: RecyclerView, onEnd: () -> Unit) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1)) onEnd()
            }
        })
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> if (!recyclerView.canScrollVertically(1)) onEnd() }
    }
}
