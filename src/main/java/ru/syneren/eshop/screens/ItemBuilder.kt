package ru.syneren.eshop.screens

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * An item of a screen ([MvpFragment.buildItems]): it binds the selector [S] of options [O], that the
 * presenter property [K] holds, to a plain choice dialog titled [D] whose rows are titled [T], and hands
 * the option chosen back to the selector.
 */
abstract class ItemBuilder<O, S : SelectorPresenter<O>, K : () -> S, T : CharSequence, D : CharSequence>(private val selector: K) {
    /** The row of [option] in the dialog. */
    protected abstract fun title(option: O, context: Context): T

    /** The dialog's title. */
    protected open fun dialogTitle(context: Context): D? = null

    fun bind(fragment: Fragment) {
        val selector = selector()
        selector.showOptions = {
            val context = fragment.requireContext()
            AlertDialog.Builder(context).setTitle(dialogTitle(context))
                .setItems(selector.options.map<O, CharSequence> { title(it, context) }.toTypedArray()) { _, position -> selector.onOptionSelected(selector.options[position]) }
                .show()
        }
    }
}
