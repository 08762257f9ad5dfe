package ru.syneren.eshop.screens

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * An item of a screen ([MvpFragment.buildItems]): it binds the selector [S] of options [O], that the
 * presenter property [K] holds, to a plain choice dialog titled [D] ([dialogTitle]) whose rows are titled
 * [T] ([title]), and hands the option chosen back to the selector.
 */
open class ItemBuilder<O, S : SelectorPresenter<O>, K : () -> S, T : CharSequence, D : CharSequence>(
    private val selector: K,
    private val dialogTitle: (Context) -> D?,
    private val title: (O) -> T
) {
    fun bind(fragment: Fragment) {
        val selector = selector()
        selector.showOptions = {
            val context = fragment.requireContext()
            AlertDialog.Builder(context).setTitle(dialogTitle(context))
                .setItems(selector.options.map<O, CharSequence>(title).toTypedArray()) { _, position -> selector.onOptionSelected(selector.options[position]) }
                .show()
        }
    }
}

/** An item of plain titles. */
typealias ChoiceItem<O> = ItemBuilder<O, SelectorPresenter<O>, () -> SelectorPresenter<O>, String, String>
