package ru.syneren.eshop.screens

/**
 * The arguments of a screen; [factory] makes its fragment and is no part of the serial form, so
 * arguments decoded inside the fragment have none.
 */
abstract class FragmentArgs<F>(val factory: () -> F) {
    constructor() : this({ throw IllegalStateException("Decoded arguments make no fragment") })
}

class NavigateCommand(val args: FragmentArgs<*>, val addToBackStack: Boolean)
