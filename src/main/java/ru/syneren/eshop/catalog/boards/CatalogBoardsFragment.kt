/*
 * Lists the boards fetched from the server as text rows, and a tap opens that board's product
 * screen.
 */
package ru.syneren.eshop.catalog.boards

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import ru.eshop.vesna.R
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.boards.board.CatalogBoardFragment
import ru.syneren.eshop.model.boards.Board
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.screens.TextListFragment

/** The boards, a row each; a row opens its board. */
class CatalogBoardsFragment : TextListFragment<Board, CatalogBoardsFragment.Args>() {
    /**
     * Has no fields, since the list needs no input.
     */
    @Serializable
    class Args : FragmentArgs<CatalogBoardsFragment>(::CatalogBoardsFragment)

    override val serializer: KSerializer<Args> = Args.serializer()
    override val titleRes = R.string.catalog_boards

    override fun load() = ShopApi.boards()

    override fun text(row: Board) = row.title

    /**
     * Passes the row's title so the board screen has its heading without another request, and asks
     * for the back arrow.
     */
    override fun onRowClick(row: Board) = router.navigate(NavigateCommand(CatalogBoardFragment.Args(row.id, row.title, true), true))
}
