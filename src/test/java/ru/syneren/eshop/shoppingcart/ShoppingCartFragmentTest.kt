/*
 * These tests cover the cart tab. cart sets quantities through ShopApi, selects the cart tab in
 * the bottom navigation and returns loaded(). loaded waits until the screen is the cart and not
 * refreshing, then returns the texts of the order view, the empty view, the list and the footer,
 * in that order. Lines are read by child index, and dialogs are answered through Robolectric's
 * latest dialog. The last line of loaded() is the total button, so tests wait on it after changes.
 */
package ru.syneren.eshop.shoppingcart

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.cart.ordercreation.OrderCreationFragment
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.presentation.cart.orderdetails.OrderDetailsFragment
import ru.syneren.eshop.presentation.cart.orders.OrdersListFragment

@RunWith(RobolectricTestRunner::class)
class ShoppingCartFragmentTest {
    private fun ShopRun.cart(vararg quantities: Pair<String, Int>): List<String> {
        // Quantities are set before the tab switch, so the load sees them.
        quantities.forEach { (id, quantity) -> ShopApi.setCartQuantity(id, quantity) }
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.tab_cart
        return loaded()
    }

    private fun ShopRun.loaded(): List<String> {
        idle { screen is ShoppingCartFragment && !(view(R.id.swipeRefreshLayout) as SwipeRefreshLayout).isRefreshing }
        return listOf(R.id.orderView, R.id.emptyCartView, R.id.cartRecyclerView, R.id.cartFooter).flatMap { texts(view(it)) }
    }

    private fun ShopRun.view(id: Int): View = screen!!.requireView().findViewById(id)

    /**
     * A line's children go: 0 name and price, 1 minus, 2 quantity, 3 plus, matching the text order
     * in the first test.
     */
    private fun ShopRun.line(position: Int) = (view(R.id.cartRecyclerView) as RecyclerView).getChildAt(position) as ViewGroup

    /**
     * performIdentifierAction runs the menu item as a tap would, then the run idles.
     */
    private fun ShopRun.menu(id: Int) = (view(R.id.toolbar) as Toolbar).menu.performIdentifierAction(id, 0).also { idle() }

    /**
     * After answering, it waits for the cart to reload.
     */
    private fun ShopRun.answer(button: Int) = tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(button)).let { loaded() }

    @Test
    fun listsTheLinesAndTheTotalOrTheEmptyView() = ShopRun().use { run ->
        assertEquals(listOf("Чайник электрический\n2 980 ₽", "−", "2", "+", "Сахар\n89 ₽", "−", "1", "+", "Оформить заказ на 3069 ₽"), run.cart("1" to 2, "6" to 1))
        ShopApi.clearCart()
        // With no pairs, cart only reopens the tab.
        run.cart()
        assertEquals(listOf("В корзине пока ничего нет"), run.loaded())
        assertEquals(View.GONE, run.view(R.id.cartFooter).visibility)
    }

    @Test
    fun buttonsChangeTheQuantityWithinItsBoundsAndASwipeRemovesTheLine() = ShopRun().use { run ->
        run.cart("1" to 1, "6" to 1)
        // At quantity 1, minus is disabled and plus is enabled.
        assertTrue(!run.line(0).getChildAt(1).isEnabled && run.line(0).getChildAt(3).isEnabled)
        run.tap(run.line(0).getChildAt(3))
        // Plus takes the kettle to 2: 2980 + 89 = 3069.
        run.idle { run.loaded().last() == "Оформить заказ на 3069 ₽" }
        run.tap(run.line(0).getChildAt(1))
        // Minus takes it back to 1: 1490 + 89 = 1579.
        run.idle { run.loaded().last() == "Оформить заказ на 1579 ₽" }
        // ItemTouchHelper attaches itself as an item decoration, so it is found by type; single
        // fails unless there is exactly one.
        val swipe = (0 until (run.view(R.id.cartRecyclerView) as RecyclerView).itemDecorationCount)
            .map((run.view(R.id.cartRecyclerView) as RecyclerView)::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().single()
        // The private mCallback is read by reflection, and onSwiped is called as a full left swipe
        // would.
        ReflectionHelpers.getField<ItemTouchHelper.Callback>(swipe, "mCallback")
            .onSwiped((run.view(R.id.cartRecyclerView) as RecyclerView).findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        run.idle { ShopApi.cart().items.size == 1 }
        // Changes stay within 1 to 99: 98+1 gives 99, 99+1 stays 99, 1−1 stays 1, 2−5 gives 1.
        assertEquals(listOf(99, 99, 1, 1), listOf(98 to 1, 99 to 1, 1 to -1, 2 to -5).map { (quantity, change) ->
            CartItem(CatalogItemWithRemains("1", "Чайник", 1f), quantity, 1f).quantityChangedBy(change)
        })
    }

    @Test
    fun clearAsksAndEmptiesTheCartOnYesOnly() = ShopRun().use { run ->
        run.cart("1" to 1)
        run.menu(R.id.clearAll)
        run.answer(DialogInterface.BUTTON_NEGATIVE)
        // The negative answer leaves the line in the cart.
        assertEquals(1, ShopApi.cart().items.size)
        run.menu(R.id.clearAll)
        run.answer(DialogInterface.BUTTON_POSITIVE)
        run.idle { run.loaded() == listOf("В корзине пока ничего нет") }
    }

    @Test
    fun theLatestOrderShowsAndOpensAndAllOrdersListThem() = ShopRun().use { run ->
        ShopApi.setCartQuantity("6", 1)
        // This order of sugar for pickup becomes the latest order, shown above the cart lines.
        ShopApi.request("POST", "orders", """{"receivingType":"PICKUP","SHOP":"Весна на Арбате"}""")
        // The order view's texts come first because of the id order in loaded.
        assertEquals(listOf("Адрес: Весна на Арбате", "Статус: Новый"), run.cart("1" to 1).take(2))
        run.tap(run.view(R.id.orderView))
        assertEquals("1001", (run.screen as OrderDetailsFragment).args.order.number)
        // The sum is the sugar's 89.
        assertEquals(listOf("Заказ", "Заказ: 1001", "Статус: Новый", "Адрес: Весна на Арбате", "Сумма: 89 ₽"), run.texts())
        run.cart()
        run.menu(R.id.allOrders)
        // The wait lasts until the list has loaded rows beyond its heading.
        run.idle { run.texts().size > 1 }
        assertEquals(listOf("Заказы", "№1001, Новый"), run.texts())
        run.tap((run.view(R.id.recyclerView) as RecyclerView).getChildAt(0))
        assertTrue(run.screen is OrderDetailsFragment)
    }

    @Test
    fun theTotalOpensOrderCreationAfterTheNoticeAndALineItsDetails() = ShopRun().use { run ->
        run.cart("2" to 2)
        run.tap(run.view(R.id.totalPriceView))
        // Tapping the total first shows a notice; only its positive button opens order creation.
        run.tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        val args = (run.screen as OrderCreationFragment).args
        // 2 × 2490 = 4980 for item "2".
        assertEquals(4980f to listOf("2" to 2), args.totalProductsPrice to args.products.map { it.catalogItem.id to it.quantity })
        run.cart()
        run.tap(run.line(0))
        assertEquals(CatalogItemDetailsFragment.Args("2", listOf(SelectedEntry("volume", "2")), true), (run.screen as CatalogItemDetailsFragment).args)
    }

    @Test
    fun stripsShowUnderTheCartAndRefreshReloadsIt() = ShopRun().use { run ->
        ShopApi.markViewed("2")
        run.cart("1" to 1)
        run.idle { run.texts().containsAll(listOf("Вы смотрели", "Чайник электрический большой", "Рекомендуем", "Сахар")) }
        // The server cart changes after the load, so only a refresh shows it.
        ShopApi.setCartQuantity("6", 1)
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(run.view(R.id.swipeRefreshLayout), "mListener").onRefresh()
        // 1490 + 89 = 1579 after the reload.
        run.idle { run.loaded().last() == "Оформить заказ на 1579 ₽" }
    }
}
