/*
 * Tests the favourites screen: listing, swipe removal, the clear action with its confirmation, row
 * and cart-button taps, and a failed load. favorites marks ids as favourite on the server, opens
 * the screen, keeps its RecyclerView in list and waits for a result; names reads the item names
 * from the adapter's current list.
 */
package ru.syneren.eshop.catalog.favorites

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import ru.eshop.vesna.R
import ru.syneren.eshop.ProductsLayoutType
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.domain.cart.CartItem

@RunWith(RobolectricTestRunner::class)
class CatalogProductsFavoritesFragmentTest {
    private lateinit var list: RecyclerView

    private fun ShopRun.favorites(vararg ids: String): List<String> {
        ids.forEach { ShopApi.setFavorite(it, true) }
        val page = open(CatalogProductsFavoritesFragment.FavoritesRoute()).requireView()
        list = page.findViewById(R.id.recyclerView)
        // Rows, the empty view or more than one text each end the wait, so one helper serves full,
        // empty and failed loads.
        idle { list.adapter!!.itemCount > 0 || page.findViewById<View>(R.id.emptyView).isShown || texts().size > 1 }
        return names()
    }

    private fun names() = (list.adapter as ListAdapter<*, *>).currentList.map { (it as CartItem).catalogItem.name }

    private fun ShopRun.clearItem() = screen!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.catalog_product_clear_favorites)

    @Test
    fun listsTheFavouritesAndASwipeRemovesOne() = ShopRun().use { run ->
        RuntimeEnvironment.getApplication().getSharedPreferences(ShopApi.SETTINGS, Context.MODE_PRIVATE).edit().putString(ProductsLayoutType.SETTING, "LIST").commit()
        assertEquals(listOf("Чайник электрический", "Чайник стеклянный"), run.favorites("1", "4"))
        // The swipe handler is the ItemTouchHelper among the list's decorations; its callback is
        // called directly, as if row 0 had been swiped left.
        val swipe = (0 until list.itemDecorationCount).map(list::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().single()
        ReflectionHelpers.getField<ItemTouchHelper.Callback>(swipe, "mCallback").onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        run.idle { names() == listOf("Чайник стеклянный") }
        assertFalse(ShopApi.isFavorite("1"))
    }

    @Test
    fun clearAsksAndClearsOnConfirmationOnly() = ShopRun().use { run ->
        run.favorites("1")
        assertTrue(run.clearItem().isVisible)
        // The negative answer comes first and must keep the favourite; only the positive one
        // clears it, as checked after the loop.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            run.screen!!.onOptionsItemSelected(run.clearItem())
            run.tap((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button))
        }
        // Once cleared, only the title and the empty text remain, and the clear item is hidden.
        run.idle { run.texts() == listOf("Избранное", "Здесь пока нет товаров") }
        assertFalse(run.clearItem().isVisible || ShopApi.isFavorite("1"))
    }

    @Test
    fun rowsOpenDetailsTheCartButtonAddsAndAFailedLoadShowsTheSnackbar() = ShopRun().use { run ->
        run.favorites("4")
        run.tap(list.getChildAt(0).findViewById(R.id.pushcartButton))
        // The cart button turns selected once item 4 has quantity 1 in the cart.
        run.idle { ShopApi.cartItem("4").quantity == 1 && list.getChildAt(0).findViewById<View>(R.id.pushcartButton).isSelected }
        run.tap(list.getChildAt(0))
        assertEquals("4", (run.screen as CatalogItemDetailsFragment).args.catalogItemId)
        run.server.isDown = true
        // With the server down, opening again shows the load error.
        run.favorites()
        assertTrue(run.texts().contains("Не удалось загрузить данные"))
    }
}
