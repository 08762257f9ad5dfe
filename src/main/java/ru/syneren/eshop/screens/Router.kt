package ru.syneren.eshop.screens

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/** Moves between the screens of the current tab; the screen added without back stack is its root. */
class Router(private val activity: FragmentActivity, private val containerId: Int) {
    private val fragmentManager: FragmentManager get() = activity.supportFragmentManager

    fun navigate(command: NavigateCommand) {
        val fragment = command.args.factory() as Fragment
        (fragment as ArgsReceiver).setArgs(command.args)
        fragmentManager.beginTransaction().replace(containerId, fragment).apply {
            if (command.addToBackStack) addToBackStack(command.args.toString())
        }.commit()
    }

    fun exit() {
        if (fragmentManager.backStackEntryCount > 0) fragmentManager.popBackStack() else activity.finish()
    }

    /** Back to the screen of [args], or to the tab's root when null. */
    fun backTo(args: FragmentArgs<*>?) {
        fragmentManager.popBackStack(args?.toString(), if (args == null) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
    }
}
