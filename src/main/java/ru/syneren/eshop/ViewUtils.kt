package ru.syneren.eshop

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    /** The bottom of [view] in the content of [ancestor], which holds it. */
    fun calculateOffset(view: View, ancestor: ViewGroup): Int {
        var offset = view.bottom
        var parent = view.parent
        while (parent !== ancestor && parent is View) {
            offset += parent.top
            parent = parent.parent
        }
        return offset
    }
}
