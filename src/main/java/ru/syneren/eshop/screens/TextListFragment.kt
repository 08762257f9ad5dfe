/*
 * Base screen listing rows of text. Its presenter runs load off the main thread and submits the
 * result to a TextRowsAdapter, which is itself the view state. The adapter is put on the
 * RecyclerView when the view state is created, and setupViews sets the toolbar title. A load error
 * leaves the list as it was, because onLoadError is not overridden.
 */
package ru.syneren.eshop.screens

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ru.eshop.vesna.R
import ru.syneren.eshop.ui.TextRowsAdapter

/** A screen titled [titleRes] of rows of text, one a thing of [load] (from the server); a row opens [onRowClick]. */
abstract class TextListFragment<T : Any, ARGS : FragmentArgs<*>> :
    MvpFragment<TextRowsAdapter<T>, Unit, Unit, Unit, TextListFragment.ListPresenter<T>, ARGS>() {
    class ListPresenter<T : Any>(private val load: () -> List<T>) : MvpPresenter<TextRowsAdapter<T>, Unit, Unit, Unit>() {
        override val state = Unit

        /**
         * Runs on every attach, so each new view of the screen loads the rows again.
         */
        override fun onAttach() = io(load) { view?.submitList(it) }
    }

    protected abstract val titleRes: Int
    protected abstract fun load(): List<T>
    protected abstract fun text(row: T): CharSequence
    protected abstract fun onRowClick(row: T)

    override val layoutRes = R.layout.product_list_fragment
    override val backgroundRes = R.drawable.main_back
    override val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)

    override fun createPresenter() = ListPresenter(::load)

    /**
     * The adapter goes onto the RecyclerView here because MvpFragment creates the view state
     * inside onViewCreated, when requireView already works.
     */
    override fun createViewState() = TextRowsAdapter(::text, ::onRowClick).also { requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = it }

    override fun setupViews() = toolbar.setTitle(titleRes)

    override fun getViewCallbacks() = Unit

    override fun getListener() = Unit
}
