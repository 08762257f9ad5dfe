/*
 * Base fragment that ties one presenter to the fragment's views. Arguments travel as JSON in the
 * fragment's Bundle: setArgs encodes them before the fragment is shown, and args decodes them
 * lazily. onViewCreated sets up the toolbar, creates a fresh view state, calls setupViews and
 * binds the items. The presenter is attached in onViewStateRestored and detached in onDestroyView.
 * Because it is created lazily once per fragment instance, the presenter and its state outlive
 * view recreation.
 */
package ru.syneren.eshop.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import ru.eshop.vesna.R
import ru.syneren.eshop.ui.main.MainActivity

/**
 * A screen: view state [V], view callbacks [A], presenter state [S], listener [B], presenter [P]
 * and its arguments [ARGS].
 */
abstract class MvpFragment<V, A, S, B, P : MvpPresenter<V, A, S, B>, ARGS : FragmentArgs<*>> : Fragment(), ArgsReceiver {
    abstract val layoutRes: Int
    open val backgroundRes: Int? = null
    abstract val serializer: KSerializer<ARGS>
    open val toolbar: Toolbar? = null
    open var isLocked: Boolean = false

    abstract fun createPresenter(): P
    abstract fun createViewState(): V
    abstract fun getViewCallbacks(): A
    abstract fun getListener(): B
    open fun setupViews() {}
    open fun buildItems(): List<ItemBuilder<*, *, *, *, *>> = emptyList()
    open fun isBackArrowShown(): Boolean = parentFragmentManager.backStackEntryCount > 0

    /**
     * Needs setArgs to have stored the JSON first, or the !! throws. The decoded args have no
     * working factory.
     */
    val args: ARGS by lazy { Json.decodeFromString(serializer, requireArguments().getString(ARGS_KEY)!!) }
    /**
     * Created on first use and kept for the fragment instance, so it survives onDestroyView
     * followed by onCreateView.
     */
    val presenter: P by lazy { createPresenter() }
    val state: S get() = presenter.state
    val router: Router get() = (requireActivity() as MainActivity).router
    private var currentViewState: V? = null
    /**
     * Throws before onViewCreated has created the view state.
     */
    val viewState: V get() = currentViewState ?: throw IllegalStateException("The screen has no view")

    @Suppress("UNCHECKED_CAST")
    override fun setArgs(args: FragmentArgs<*>) {
        // The cast is unchecked, so args must be this screen's ARGS type for the serializer to
        // encode them.
        arguments = Bundle().apply { putString(ARGS_KEY, Json.encodeToString(serializer, args as ARGS)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false).also { view -> backgroundRes?.let { view.setBackgroundResource(it) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.let { toolbar ->
            (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
            // The back arrow shows only when the back stack has an entry, and it calls
            // router.exit, which pops that entry or else finishes the activity.
            if (isBackArrowShown()) {
                toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
                toolbar.setNavigationOnClickListener { router.exit() }
            }
        }
        // The view state is made before setupViews and the items are bound, so subclasses may use
        // the view from either.
        currentViewState = createViewState()
        setupViews()
        buildItems().forEach { it.bind(this) }
    }

    /** The presenter is attached once the views have their saved state back, so that it has the last word. */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        presenter.attach(viewState, getViewCallbacks(), getListener())
    }

    override fun onDestroyView() {
        // Detaching first cancels pending io work and drops the view, so no result is shown on
        // views being destroyed.
        presenter.detach()
        super.onDestroyView()
    }

    private companion object {
        const val ARGS_KEY = "args"
    }
}
