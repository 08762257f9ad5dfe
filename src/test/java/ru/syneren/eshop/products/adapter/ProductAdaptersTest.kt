/*
 * These tests exercise the product grid and list adapters outside any screen. They check the id
 * comparators, a grid holder rebound to a different item, and an image load that races with
 * rebinding. item builds a CatalogItemWithRemains named "Чайник" at 1990 with an optional discount
 * price and badge. Holders are created straight from onCreateViewHolder and bound by hand.
 */
package ru.syneren.eshop.products.adapter

import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.domain.cart.CartItem
import ru.syneren.eshop.domain.catalog.CatalogItemWithRemains

@RunWith(RobolectricTestRunner::class)
class ProductAdaptersTest {
    /**
     * A non-zero discount is shown as the price, with 1990 as the struck full price.
     */
    private fun item(id: String, discount: Float = 0f, badge: String? = null) = CatalogItemWithRemains(id, "Чайник", 1990f, discount, badgeText = badge)

    @Test
    fun rowsAreTheSameItemWhenTheirCatalogItemsShareAnId() {
        for (sameItem in listOf(ProductGridIdComparator.INSTANCE, ProductListIdComparator.INSTANCE)) {
            // The same id counts as the same item even when price, quantity and total differ.
            assertTrue(sameItem.invoke(CartItem(item("1"), 0, 0f), CartItem(item("1", 1490f), 2, 2980f)))
            assertFalse(sameItem.invoke(CartItem(item("1"), 0, 0f), CartItem(item("2"), 0, 0f)))
        }
    }

    @Test
    fun aRecycledGridRowDropsThePromotionAndTheLabelOfItsLastItem() {
        val context = RuntimeEnvironment.getApplication()
        val holder = ProductGridAdapter(true, {}, {}, true).onCreateViewHolder(FrameLayout(context), 0)
        fun text(id: Int) = holder.containerView.findViewById<TextView>(id)
        holder.bind(item("1", 1490f, "Скидка"), false)
        // Formatted prices use non-breaking spaces, which are replaced so plain strings can be
        // compared.
        assertEquals(listOf("1 490 ₽", "1 990 ₽", "Скидка"), listOf(text(R.id.priceText), text(R.id.promotionText), text(R.id.labelText)).map { it.text.toString().replace('\u00A0', ' ') })
        // The full price is struck through.
        assertTrue(text(R.id.promotionText).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(context.getColor(R.color.loyalty_error), text(R.id.priceText).currentTextColor)
        // Rebinding to an item with no discount or badge must hide both and reset the price color.
        holder.bind(item("2"), false)
        assertEquals(listOf(View.GONE, View.GONE), listOf(text(R.id.promotionText).visibility, text(R.id.labelText).visibility))
        assertEquals(context.getColor(R.color.toolbarTitleTextColor), text(R.id.priceText).currentTextColor)
    }

    @Test
    fun aRowRecycledWhileItsImageLoadsKeepsTheDefaultImageOfAnItemWithout() = ShopRun().use { run ->
        val parent = FrameLayout(run.activity)
        // The main image is the path of a real PNG file in the project resources.
        val image = item("1").copy(mainImage = File("src/main/res/drawable/shops_opened.png").absolutePath)
        fun <H : RecyclerView.ViewHolder> recycle(create: () -> H, bind: H.(CatalogItemWithRemains) -> Unit) {
            val holders = List(2) { create() }
            // Each image view is laid out at 100 by 100, so it has a size.
            val views = holders.map { it.itemView.findViewById<ImageView>(R.id.productImage).apply { layout(0, 0, 100, 100) } }
            holders[0].bind(image)
            // Holder 0 is rebound to an item without an image while its first load may still be
            // running.
            holders[0].bind(item("2"))
            holders[1].bind(image)
            // Waiting until holder 1's copy of the same image lands lets any stale load for holder
            // 0 land too.
            run.idle { shadowOf(views[1].drawable).createdFromResId != R.drawable.default_product }
            // Holder 0 must still show default_product.
            assertEquals(R.drawable.default_product, shadowOf(views[0].drawable).createdFromResId)
        }
        recycle({ ProductGridAdapter(true, {}, {}, true).onCreateViewHolder(parent, 0) }) { bind(it, false) }
        // The list adapter takes one more callback than the grid adapter.
        recycle({ ProductListAdapter(true, {}, {}, true, {}).onCreateViewHolder(parent, 0) }) { bind(it, false) }
    }
}
