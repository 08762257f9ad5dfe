package ru.syneren.eshop.screens

import androidx.appcompat.widget.Toolbar
import ru.eshop.vesna.R

/** A screen that shows its presenter's state [S], made from its arguments, and calls nothing back. */
abstract class StateFragment<S, ARGS : FragmentArgs<*>> : MvpFragment<Unit, Unit, S, Unit, StateFragment.StatePresenter<S>, ARGS>() {
    class StatePresenter<S>(override val state: S) : MvpPresenter<Unit, Unit, S, Unit>()

    override val backgroundRes = R.drawable.main_back
    override val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)

    override fun createViewState() = Unit

    override fun getViewCallbacks() = Unit

    override fun getListener() = Unit
}
