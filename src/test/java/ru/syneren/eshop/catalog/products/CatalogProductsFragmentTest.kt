/*
 * Robolectric tests drive the catalog products screen through a ShopRun. Each test opens the
 * fragment with Args, then waits in whenLoaded until refreshing has stopped and the adapter's list
 * matches the fragment's viewState products. Only then does it read texts, row views or item
 * names. view, shown, names and row all read from the current screen, so they need a screen to be
 * open. sortBy goes through the popup window that Robolectric records as the latest one. The last
 * test checks the Args serializer alone, with no screen.
 */
package ru.syneren.eshop.catalog.products

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import ru.eshop.vesna.R
import ru.syneren.eshop.ProductsLayoutType
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.domain.cart.CartItem

@RunWith(RobolectricTestRunner::class)
class CatalogProductsFragmentTest {
    /**
     * Only the second field is set; most tests start from this list, whose first page has three
     * kettles.
     */
    private val kettles = CatalogProductsFragment.Args(null, "kettles", null, null)

    /**
     * The `!!` fails the test if no screen is open.
     */
    private fun ShopRun.view(id: Int): View = screen!!.requireView().findViewById(id)

    /**
     * currentList is what the adapter holds after its diff is committed, and it can lag behind
     * viewState.
     */
    private fun ShopRun.shown() = ((view(R.id.productsView) as RecyclerView).adapter as ListAdapter<*, *>).currentList

    /** Waits for the load, and for the list's diff (worked out off the main thread) to reach the adapter. */
    private fun ShopRun.whenLoaded(): ShopRun = also {
        // Both checks are needed, because refreshing can stop before the diff lands; orEmpty lets
        // a null products list equal an empty adapter list.
        idle { !(view(R.id.refreshLayout) as SwipeRefreshLayout).isRefreshing && shown() == (screen as CatalogProductsFragment).viewState.products.orEmpty() }
    }

    /**
     * Rows are CartItems that wrap a catalog item, so any other row type fails the cast.
     */
    private fun ShopRun.names() = shown().map { (it as CartItem).catalogItem.name }

    /**
     * getChildAt counts attached child views, so this position is among visible rows, not an
     * adapter position.
     */
    private fun ShopRun.row(position: Int): View = (view(R.id.productsView) as RecyclerView).getChildAt(position)

    /**
     * row indexes the popup as listed in sortRowReordersTheList: 0 alphabetical, 1 cheapest first,
     * 2 dearest first.
     */
    private fun ShopRun.sortBy(row: Int) {
        tap(view(R.id.sortLayout))
        tap((shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).getChildAt(row))
        whenLoaded()
    }

    @Test
    fun listsTheProductsOfACategoryOfIdsOrOfAQuery() = ShopRun().use { run ->
        run.open(kettles)
        // Heading, default sort label, filters button, then row texts; the discounted second row
        // shows its badge, full price and lower price.
        assertEquals(listOf("Чайники", "Сначала дешевле", "Фильтры", "Чайник со свистком", "990 ₽", "Скидка", "Чайник электрический",
            "Сталь, 1,5 л", "1 990 ₽", "1 490 ₽"), run.whenLoaded().texts())
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { run.row(it).findViewById<View>(R.id.pushcartButton).visibility })
        // With ids and no category, the heading comes from the first field.
        run.open(CatalogProductsFragment.Args("Подборка", null, listOf("3", "6"), null))
        assertEquals(listOf("Подборка", "Сначала дешевле", "Фильтры", "Кружка", "0 ₽", "Сахар", "89 ₽ / кг"), run.whenLoaded().texts())
        // The upper-case query still finds the glass kettle, so matching ignores case.
        run.open(CatalogProductsFragment.Args(null, null, null, "СТЕКЛ"))
        assertEquals(listOf("Чайник стеклянный"), run.whenLoaded().names())
        // With no match, only the empty text is left: no heading, sort row or filters.
        run.open(CatalogProductsFragment.Args(null, null, null, "нет такого"))
        assertEquals(listOf("Здесь пока нет товаров"), run.whenLoaded().texts())
    }

    /** On this height three short rows end in view, the three dearest items' rows don't. */
    @Test @Config(qualifiers = "h620dp")
    fun listLayoutShowsTheDisplayPriceOnlyAndLoadsTheNextPageWhenASortsFirstPageEndsInView() = ShopRun().use { run ->
        RuntimeEnvironment.getApplication().getSharedPreferences(ShopApi.SETTINGS, Context.MODE_PRIVATE).edit().putString(ProductsLayoutType.SETTING, "LIST").commit()
        // The LIST setting is committed on the line above, before the screen opens and reads it.
        run.open(kettles)
        // In the list layout the discounted row ends with one price, 1 490 ₽, not both prices as
        // in the grid.
        assertEquals(listOf("Скидка", "Чайник электрический", "Сталь, 1,5 л", "1 490 ₽"), run.whenLoaded().texts().subList(5, 9))
        run.open(CatalogProductsFragment.Args("Подборка", null, (1..6).map { "$it" }, null)).also { run.whenLoaded() }
        // Dearest first fills the first page with tall rows whose end stays out of view;
        // alphabetical then brings short rows that end in view, which must load the next page.
        run.sortBy(2)
        run.sortBy(0)
        // Six names means both pages are listed.
        assertEquals(6, run.whenLoaded().names().size)
    }

    @Test
    fun sortRowReordersTheList() = ShopRun().use { run ->
        run.open(kettles).also { run.whenLoaded() }
        run.tap(run.view(R.id.sortLayout))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
        // This order is what sortBy's row index relies on.
        assertEquals(listOf("По алфавиту", "Сначала дешевле", "Сначала дороже"), run.texts(popup))
        run.tap(popup.getChildAt(2))
        assertEquals(listOf("Чайник электрический большой", "Чайник стеклянный", "Чайник электрический"), run.whenLoaded().names())
        // texts()[1] is the sort label under the heading, now showing the chosen sort.
        assertEquals("Сначала дороже", run.texts()[1])
    }

    @Test
    fun endOfListLoadsTheNextPageRefreshReloadsAndAFailedLoadRetries() = ShopRun().use { run ->
        run.open(kettles).also { run.whenLoaded() }
        (run.view(R.id.productsView) as RecyclerView).scrollBy(0, 10000)
        // Scrolling far past the end reaches the end of the list, so the next page adds a fourth
        // item.
        assertEquals(4, run.whenLoaded().names().size)
        (run.view(R.id.productsView) as RecyclerView).scrollToPosition(0)
        // The server goes down before the refresh, so the reload fails.
        run.server.isDown = true
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection and called as a swipe would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(run.view(R.id.refreshLayout), "mListener").onRefresh()
        assertTrue(run.whenLoaded().texts().contains("Не удалось загрузить данные"))
        run.server.isDown = false
        // The snackbar action retries the load once the server is back.
        run.tap(run.view(com.google.android.material.R.id.snackbar_action))
        // A reload starts again from the first page only: 3 items.
        assertEquals(3, run.whenLoaded().names().size)
    }

    @Test
    fun appliedFiltersNarrowTheList() = ShopRun().use { run ->
        run.open(kettles).also { run.whenLoaded() }
        run.tap(run.view(R.id.filtersButton))
        assertEquals(listOf("Фильтры", "Бренд", "Весна", "Тепло", "Применить"), run.texts())
        // The third child of filterValues is tapped before applying.
        run.tap((run.view(R.id.filterValues) as ViewGroup).getChildAt(2))
        run.tap(run.view(R.id.applyButton))
        assertEquals(listOf("Чайник со свистком", "Чайник стеклянный"), run.whenLoaded().names())
    }

    @Test
    fun cartButtonAddsToTheCartAndARowOpensTheDetails() = ShopRun().use { run ->
        run.open(kettles).also { run.whenLoaded() }
        run.tap(run.row(1).findViewById(R.id.pushcartButton))
        // The button becomes selected only after the add completes, so the test waits for it.
        run.idle { run.row(1).findViewById<View>(R.id.pushcartButton).isSelected }
        // Row 1 is catalog item "1", now in the server cart once.
        assertEquals(1, ShopApi.cartItem("1").quantity)
        run.tap(run.row(1))
        assertEquals("1", (run.screen as CatalogItemDetailsFragment).args.catalogItemId)
    }

    @Test
    fun argsRoundTripThroughTheirSerializer() {
        val args = CatalogProductsFragment.Args("Чайники", "kettles", listOf("1", "2"), null)
        // Encoding and then decoding gives equal Args.
        assertEquals(args, Json.decodeFromString(CatalogProductsFragment.Args.serializer(), Json.encodeToString(CatalogProductsFragment.Args.serializer(), args)))
        // Keys left out of the JSON decode to null, so the first three fields need null defaults.
        assertEquals(CatalogProductsFragment.Args(null, null, null, "чай"), Json.decodeFromString(CatalogProductsFragment.Args.serializer(), """{"query":"чай"}"""))
    }
}
