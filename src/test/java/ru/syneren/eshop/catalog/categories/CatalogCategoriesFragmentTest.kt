/*
 * Checks the catalog root and category screens against the server ShopRun starts: what the root
 * lists, the stored city, drilling into categories, where each banner leads, favourites and
 * search, and retrying after a failed load. loaded waits for the pull-to-refresh spinner to stop
 * before it reads the texts, and back and row add that wait or a scroll around navigation.
 */
package ru.syneren.eshop.catalog.categories

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.boards.board.CatalogBoardFragment
import ru.syneren.eshop.catalog.boards.CatalogBoardsFragment
import ru.syneren.eshop.catalog.favorites.CatalogProductsFavoritesFragment
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.catalog.products.CatalogProductsFragment
import ru.syneren.eshop.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class CatalogCategoriesFragmentTest {
    private fun ShopRun.view(id: Int): View = screen!!.requireView().findViewById(id)

    /**
     * The first texts() result is discarded; only the texts read after the spinner stops are
     * returned.
     */
    private fun ShopRun.loaded(): List<String> = texts().also { idle { !(view(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing } }.let { texts() }

    private fun ShopRun.back() = activity.onBackPressed().also { loaded() }

    /**
     * Scrolling first binds the row; findViewHolderForAdapterPosition returns null for a position
     * that is not laid out.
     */
    private fun ShopRun.row(list: Int, position: Int): View = (view(list) as RecyclerView).let { it.scrollToPosition(position); idle(); it.findViewHolderForAdapterPosition(position)!!.itemView }

    @Test
    fun rootShowsCitiesBannersFavouritesCategoriesAndTheRecentStrip() = ShopRun().use { run ->
        run.open(CatalogItemDetailsFragment.Args("4", emptyList(), false))
        run.idle { run.texts().contains("Чайник стеклянный") }
        run.back()
        run.idle { run.texts().contains("Чайник стеклянный") }
        // The root's full text order, top to bottom: toolbar, search, city, banners, favourites,
        // categories, then the recent strip.
        assertEquals(listOf("Каталог", "Поиск", "Выберите город", "Скидки недели", "1 / 6", "Смотреть", "Наш сайт", "2 / 6", "Избранное", "Кухня",
            "Продукты", "Вы смотрели", "Чайник стеклянный", "Стекло, 1,7 л", "1 790 ₽"), run.texts())
    }

    @Test
    fun aChosenCityIsStoredAndKept() = ShopRun().use { run ->
        run.loaded()
        run.tap(run.view(R.id.selectCityView))
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        run.idle { run.texts().contains("Санкт-Петербург") }
        // A fresh MainActivity shows the city too, so the choice is stored and not just held by
        // the first activity.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run.idle { run.texts(again.window.decorView).contains("Санкт-Петербург") }
    }

    @Test
    fun aCategoryWithSubcategoriesOpensThisScreenAndALeafItsProducts() = ShopRun().use { run ->
        run.loaded()
        run.tap(run.row(R.id.categoriesRecyclerView, 0))
        assertEquals(listOf("Кухня", "Чайники", "Посуда"), run.loaded())
        // A subcategory screen hides the search item.
        assertFalse((run.view(R.id.toolbar) as Toolbar).menu.findItem(R.id.catalog_categories_search).isVisible)
        run.tap(run.row(R.id.categoriesRecyclerView, 0))
        // Чайники is a leaf, so it opens the products screen with its id kettles.
        assertEquals(CatalogProductsFragment.Args("Чайники", "kettles", null, null), (run.screen as CatalogProductsFragment).args)
        // Opened directly by category id, the screen leads with that category's name.
        run.open(CatalogCategoriesFragment.Args(null, "kitchen"))
        assertEquals("Кухня", run.loaded().first())
    }

    @Test
    fun eachBannerLeadsWhereItSays() = ShopRun().use { run ->
        run.loaded()
        // Banner 0's action button opens the kettles category.
        run.tap(run.row(R.id.bannersRecyclerView, 0).findViewById(R.id.bannerAction))
        assertEquals("kettles", (run.screen as CatalogProductsFragment).args.categoryId)
        run.back()
        run.tap(run.row(R.id.bannersRecyclerView, 1))
        // filterHashCode covers action and data but not extras, so only the target link is
        // compared.
        assertEquals(Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://shop.localhost/")).filterHashCode(), shadowOf(run.activity).nextStartedActivity.filterHashCode())
        val screens = listOf<() -> Any?>({ (run.screen as CatalogProductsFragment).args.productsIds }, { (run.screen as CatalogItemDetailsFragment).args.catalogItemId },
            { (run.screen as CatalogBoardFragment).args.catalogBoardId }, { run.screen is CatalogBoardsFragment })
        // Banners 2 to 5 open, in order, a product list of ids 1 and 3, item 4, board new and the
        // boards list; screens at the same index reads each one back.
        for ((position, expected) in listOf(listOf("1", "3"), "4", "new", true).withIndex()) {
            run.tap(run.row(R.id.bannersRecyclerView, position + 2))
            assertEquals(expected, screens[position]())
            run.back()
        }
    }

    @Test
    fun favouritesRowAndSearchOpenTheirScreens() = ShopRun().use { run ->
        run.loaded()
        run.tap(run.view(R.id.catalogCategoriesFavoritesContainer))
        assertTrue(run.screen is CatalogProductsFavoritesFragment)
        run.back()
        (run.view(R.id.toolbar) as Toolbar).menu.performIdentifierAction(R.id.catalog_categories_search, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("стекл")
        run.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("стекл", (run.screen as CatalogProductsFragment).args.query)
    }

    @Test
    fun aFailedLoadShowsASnackbarThatStaysUntilItsActionRetries() = ShopRun().use { run ->
        run.loaded()
        run.server.isDown = true
        // Starts a refresh the way a pull would, by calling the layout's stored listener.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(run.view(R.id.swipeRefreshLayout), "mListener").onRefresh()
        run.loaded()
        // Extra idle rounds let time pass, so the snackbar is shown to stay.
        repeat(5) { run.idle() }
        assertTrue(run.texts().contains("Не удалось загрузить данные"))
        run.server.isDown = false
        // Its action reloads once the server is back, and the error text goes away.
        run.tap(run.view(com.google.android.material.R.id.snackbar_action))
        assertFalse(run.loaded().contains("Не удалось загрузить данные"))
    }
}
