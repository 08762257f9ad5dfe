package ru.syneren.eshop.screens

/**
 * A choice among [options]: [onSelectorClicked] has the item bound to it show them, and the option chosen
 * there becomes [selected] and goes to [onChosen].
 */
class SelectorPresenter<O>(private val onChosen: (O) -> Unit = {}) {
    var options: List<O> = emptyList()
    var selected: O? = null
    internal var showOptions: () -> Unit = {}

    fun onSelectorClicked() = showOptions()

    fun onOptionSelected(option: O) {
        selected = option
        onChosen(option)
    }
}
