package n.d

import ru.syneren.eshop.screens.FragmentArgs

/** A screen that takes its arguments right after its factory made it. */
interface c_2 {
    fun e(args: FragmentArgs<*>)
}
