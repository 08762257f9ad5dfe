package ru.syneren.eshop.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.io.IOException
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes into the view state [V], calls the view callbacks [A] and the listener [B] only while a
 * view is attached; [state] is what the screen reads back.
 */
abstract class MvpPresenter<V, A, S, B> {
    abstract val state: S
    protected var view: V? = null
        private set
    protected var callbacks: A? = null
        private set
    protected var listener: B? = null
        private set

    /** Main-thread scope of the attached view: I/O goes to Dispatchers.IO inside it. */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun attach(view: V, callbacks: A, listener: B) {
        this.view = view
        this.callbacks = callbacks
        this.listener = listener
        onAttach()
    }

    open fun detach() {
        scope.coroutineContext.cancelChildren()
        view = null
        callbacks = null
        listener = null
    }

    protected open fun onAttach() {}

    /** What the screen shows when an I/O of [io] fails. */
    protected open fun onLoadError() {}

    /** Runs [work] off the main thread, then [show] on it while a view is attached. */
    protected fun <T> io(work: () -> T, show: (T) -> Unit) {
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { work() }
                if (view != null) show(result)
            } catch (e: IOException) {
                if (view != null) onLoadError()
            }
        }
    }
}
