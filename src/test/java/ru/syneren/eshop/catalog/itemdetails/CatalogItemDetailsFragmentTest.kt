/*
 * Tests the item details screen against the server ShopRun starts. details opens an item, keeps
 * its root view in page and waits for the loading indicator to hide. find looks a view up by id,
 * optionally inside a containing block, because the same child ids occur in both priceHolderLayout
 * and footerPriceHolderLayout. plain turns no-break spaces into plain ones, so prices compare as
 * "1 490 ₽".
 */
package ru.syneren.eshop.catalog.itemdetails

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.ViewUtils
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.screens.catalog.productsheet.ProductSheetFragment
import ru.syneren.eshop.ui.catalog.details.views.AddToCartButton

@RunWith(RobolectricTestRunner::class)
class CatalogItemDetailsFragmentTest {
    private lateinit var page: View

    private fun ShopRun.details(id: String, fromCart: Boolean = false) = (open(CatalogItemDetailsFragment.Args(id, emptyList(), fromCart)) as CatalogItemDetailsFragment)
        .also { page = it.requireView(); idle { page.findViewById<View>(R.id.loadingIndicator).visibility == View.GONE } }

    private fun <T : View> find(id: Int, block: Int = View.NO_ID): T =
        (if (block == View.NO_ID) page else page.findViewById(block)).findViewById(id)

    /** The text, with the spaces that group a price's digits made plain. */
    private fun TextView.plain() = text.toString().replace('\u00A0', ' ').replace('\u202F', ' ')

    private fun text(id: Int, block: Int = View.NO_ID) = find<TextView>(id, block).plain()

    private fun shown(id: Int) = find<View>(id).visibility == View.VISIBLE

    private fun ShopRun.tap(view: View) = view.performClick().also { idle() }

    /**
     * Children by index as the tests use them: 0 lowers the quantity, 1 is the main button with
     * the text, and 2 raises it.
     */
    private fun cartButton(block: Int, index: Int) = find<AddToCartButton>(R.id.addToCartButton, block).getChildAt(index)

    private fun cartText(block: Int) = (cartButton(block, 1) as TextView).plain()

    @Test
    fun showsTheItemDetails() = ShopRun().use { run ->
        run.details("1")
        assertEquals("Чайник электрический", text(R.id.title))
        // Item 1 is discounted: its regular price is struck through and its actual price is
        // coloured loyalty_error.
        assertEquals("1 990 ₽", text(R.id.regularPrice, R.id.priceHolderLayout))
        assertTrue(find<TextView>(R.id.regularPrice, R.id.priceHolderLayout).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("1 490 ₽", text(R.id.actualPrice, R.id.footerPriceHolderLayout))
        assertEquals(page.context.getColor(R.color.loyalty_error), find<TextView>(R.id.actualPrice, R.id.priceHolderLayout).currentTextColor)
        assertEquals(listOf("1,5 л", "Скидка"), listOf(text(R.id.volumeText), text(R.id.badgeTextView)))
        assertTrue(shown(R.id.sliderIndicator) && shown(R.id.tabLayout) && shown(R.id.selectablePropertiesView))
        run.details("3")
        // Item 3 shows "0 ₽" and none of the optional views.
        assertEquals("0 ₽", text(R.id.actualPrice, R.id.priceHolderLayout))
        assertFalse(shown(R.id.volumeText) || shown(R.id.badgeTextView) || shown(R.id.sliderIndicator) || shown(R.id.tabLayout) || shown(R.id.selectablePropertiesView))
    }

    @Test
    fun favouriteIsStoredAndShownAgain() = ShopRun().use { run ->
        run.details("1")
        val favorite = { find<Toolbar>(R.id.toolbar).menu.findItem(R.id.catalog_item_favorite_menu_item) }
        assertFalse(favorite().isChecked)
        // Toggling the item stores the favourite on the server, and opening the item again reads
        // it back as checked.
        find<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.catalog_item_favorite_menu_item, 0)
        run.idle { ShopApi.isFavorite("1") }
        run.details("1")
        assertTrue(favorite().isChecked)
    }

    @Test
    fun shareOpensAChooserWithTheLink() = ShopRun().use { run ->
        run.details("1")
        find<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.catalog_item_share_menu_item, 0)
        // Sharing goes through a chooser; the intent wrapped in EXTRA_INTENT carries the name and
        // the link.
        run.idle { shadowOf(run.activity).peekNextStartedActivity() != null }
        val shared = shadowOf(run.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Чайник электрический\nhttps://shop.localhost/i/1", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun cartButtonsAddAndChangeTheQuantity() = ShopRun().use { run ->
        run.details("1")
        // The minus child stays hidden until the item is in the cart.
        assertFalse(cartButton(R.id.priceHolderLayout, 0).isShown)
        run.tap(cartButton(R.id.priceHolderLayout, 1))
        // The inline and footer buttons mirror each other, so a tap on one updates the other's
        // text.
        run.idle { cartText(R.id.footerPriceHolderLayout) == "1 490 ₽" }
        run.tap(cartButton(R.id.footerPriceHolderLayout, 2))
        run.idle { cartText(R.id.priceHolderLayout) == "2 980 ₽" && ShopApi.cartItem("1").quantity == 2 }
        // Minus from 2 gives "1 490 ₽", minus from 1 empties the cart back to "В корзину", and the
        // main button adds one again.
        for ((button, expected) in listOf(0 to "1 490 ₽", 0 to "В корзину", 1 to "1 490 ₽")) {
            run.tap(cartButton(R.id.priceHolderLayout, button))
            run.idle { cartText(R.id.footerPriceHolderLayout) == expected }
        }
        // Opened with fromCart, tapping the main button leaves "В корзине" as its text.
        run.details("1", fromCart = true)
        run.tap(cartButton(R.id.priceHolderLayout, 1))
        run.idle { cartText(R.id.priceHolderLayout) == "В корзине" }
    }

    @Test
    fun choosingAPropertyValueLoadsThatVariant() = ShopRun().use { run ->
        run.details("1")
        run.tap(find<RecyclerView>(R.id.product_selectable_properties).getChildAt(0))
        // The values open in a bottom-sheet dialog; child 0 of the sheet is the property title,
        // and the tests tap children 2 and 3.
        val values = ShadowDialog.getLatestDialog().findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        val sheet = (values as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals("Объём", (sheet.getChildAt(0) as TextView).text)
        // Value 3 points at a missing variant, so a toast appears and the current item stays.
        run.tap(sheet.getChildAt(3))
        run.idle { ShadowToast.getTextOfLatestToast() == "Такого товара больше не существует" }
        assertEquals("Чайник электрический", text(R.id.title))
        run.tap(sheet.getChildAt(2))
        // Value 2 loads the "большой" variant; it has no regular price, so the actual price takes
        // the plain title colour.
        run.idle { text(R.id.title) == "Чайник электрический большой" }
        assertFalse(shown(R.id.regularPrice))
        assertEquals(page.context.getColor(R.color.toolbarTitleTextColor), find<TextView>(R.id.actualPrice, R.id.priceHolderLayout).currentTextColor)
        // The property row now reads the chosen value.
        assertEquals("Объём: 2 л", (find<RecyclerView>(R.id.product_selectable_properties).getChildAt(0) as TextView).text)
    }

    @Test
    fun slideOpensTheGalleryAtItsImageAndCloseClosesIt() = ShopRun().use { run ->
        run.details("1")
        // After scrolling to slide 1, the tap on the first visible child must open the gallery at
        // index 1.
        find<RecyclerView>(R.id.slider).scrollToPosition(1)
        run.idle()
        run.tap(find<RecyclerView>(R.id.slider).getChildAt(0))
        val gallery = ShadowDialog.getLatestDialog()
        val root = gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(1, (root.getChildAt(0) as ViewPager2).currentItem)
        // The first child of the gallery's second container is its close control.
        run.tap((root.getChildAt(1) as ViewGroup).getChildAt(0))
        assertFalse(gallery.isShowing)
    }

    @Test
    fun descriptionButtonOpensTheProductSheet() = ShopRun().use { run ->
        run.details("1")
        run.tap(find(R.id.product_description_button))
        assertEquals("Чайник электрический", (run.screen as ProductSheetFragment).args.product.name)
    }

    @Test
    fun footerTakesOverOnceTheInlinePriceScrollsOut() = ShopRun().use { run ->
        run.details("1")
        val scrollView = find<NestedScrollView>(R.id.mainScrollView)
        // calculateOffset gives the inline price's offset in the scroll content; the footer
        // appears between 9 and 8 pixels short of it.
        val offset = ViewUtils.calculateOffset(find(R.id.priceHolderLayout), scrollView)
        scrollView.scrollTo(0, offset - 9)
        assertFalse(shown(R.id.footerContainer))
        scrollView.scrollTo(0, offset - 8)
        assertTrue(shown(R.id.footerContainer))
        // Once the footer shows, the inline price is INVISIBLE and keeps its space.
        assertEquals(View.INVISIBLE, find<View>(R.id.priceHolderLayout).visibility)
    }

    @Test
    fun unknownItemAndFailedLoadShowTheirToasts() = ShopRun().use { run ->
        run.open(CatalogItemDetailsFragment.Args("404", emptyList(), false))
        run.idle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Такого товара больше не существует", ShadowToast.getTextOfLatestToast())
        // With the server stopped, loading fails and the load error toast appears.
        run.server.stop()
        run.details("1")
        assertEquals("Не удалось загрузить данные", ShadowToast.getTextOfLatestToast())
    }
}
