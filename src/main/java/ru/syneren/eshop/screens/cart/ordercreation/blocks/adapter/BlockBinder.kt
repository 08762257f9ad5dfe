/*
 * Fills one order-form row from the holder's current state, choosing what to bind by the row
 * view's class. A block listed as invalid gets an error message on its view.
 */
package ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import ru.eshop.vesna.R
import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter.state.BlocksStateHolder

/** Binds a block's row from the state of [holder]: the type ticked, the text, the box, the choice; a row found invalid is marked. */
class BlockBinder(private val holder: BlocksStateHolder) {
    fun bind(block: Block, view: View) {
        // Nothing is bound while the holder has no state, so rows keep whatever they showed
        // before.
        val state = holder.state ?: return
        // Order matters: CheckBox, EditText and Button are all TextViews, so they must come before
        // the TextView case. Button rows return early and never get an error mark. An EditText is
        // rewritten only when its text differs, which avoids firing its text-change callback and
        // moving the cursor for no change.
        when (view) {
            is RadioGroup -> view.children.forEach { (it as RadioButton).isChecked = it.tag == state.receivingType }
            is CheckBox -> view.isChecked = block in state.checked
            is EditText -> state.values[block].orEmpty().let { if (view.text.toString() != it) view.setText(it) }
            is Button -> return
            is TextView -> view.text = "${block.title}: ${state.values[block].orEmpty().ifEmpty { "—" }}"
        }
        // Runs for every TextView row, including checkboxes and inputs, and clears the error when
        // the block is no longer invalid.
        if (view is TextView) view.error = if (block in state.invalidFields) view.context.getString(R.string.orderCreation_invalid) else null
    }
}
