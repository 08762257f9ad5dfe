package ru.syneren.eshop.catalog.boards

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.boards.board.CatalogBoardFragment
import ru.syneren.eshop.model.boards.Board
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.MvpPresenter
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.ui.TextRowsAdapter

/** The boards, a row each; a row opens its board. */
class CatalogBoardsFragment : MvpFragment<TextRowsAdapter<Board>, Unit, Unit, Unit, CatalogBoardsFragment.BoardsPresenter, CatalogBoardsFragment.Args>() {
    @Serializable
    class Args : FragmentArgs<CatalogBoardsFragment>(::CatalogBoardsFragment)

    class BoardsPresenter : MvpPresenter<TextRowsAdapter<Board>, Unit, Unit, Unit>() {
        override val state = Unit

        override fun onAttach() = io(ShopApi::boards) { view?.submitList(it) }
    }

    override val layoutRes = R.layout.product_list_fragment
    override val backgroundRes = R.drawable.main_back
    override val serializer: KSerializer<Args> = Args.serializer()
    override val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)

    override fun createPresenter() = BoardsPresenter()

    override fun createViewState() = TextRowsAdapter<Board>(Board::title) {
        router.navigate(NavigateCommand(CatalogBoardFragment.Args(it.id, it.title, true), true))
    }.also { requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = it }

    override fun setupViews() {
        toolbar.title = getString(R.string.catalog_boards)
    }

    override fun getViewCallbacks() = Unit

    override fun getListener() = Unit
}
