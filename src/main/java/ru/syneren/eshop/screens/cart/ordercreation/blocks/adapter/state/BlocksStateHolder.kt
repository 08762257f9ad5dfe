package ru.syneren.eshop.screens.cart.ordercreation.blocks.adapter.state

import ru.syneren.eshop.domain.model.blocks.BlocksStateRef

/** The form's state that the rows show, shared by the blocks adapter and its binder. */
class BlocksStateHolder {
    var state: BlocksStateRef? = null
        private set

    fun update(value: BlocksStateRef) {
        state = value
    }
}
