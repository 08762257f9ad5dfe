package ru.syneren.eshop.screens

/** A screen that takes its arguments right after its factory made it. */
interface ArgsReceiver {
    fun setArgs(args: FragmentArgs<*>)
}
