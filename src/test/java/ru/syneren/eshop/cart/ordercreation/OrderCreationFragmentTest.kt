/*
 * Runs the order form end to end against the server ShopRun starts. form puts the given ids in the
 * cart and opens the screen, row finds a block's view by its index in the view state, and choose
 * answers a block's dialog; orderByPickup chains these into a complete pickup order. The tall
 * h1600dp screen lets row reach every block without scrolling, and one test shrinks it.
 */
package ru.syneren.eshop.cart.ordercreation

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.catalog.itemdetails.CatalogItemDetailsFragment
import ru.syneren.eshop.checkout.payment.PaymentMethodFragment
import ru.syneren.eshop.domain.model.ReceivingType
import ru.syneren.eshop.domain.model.blocks.Block
import ru.syneren.eshop.domain.model.blocks.BlocksStateRef
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod.AvailableType
import ru.syneren.eshop.payment.web.PayWebFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class OrderCreationFragmentTest {
    private fun ShopRun.form(vararg ids: String) {
        ids.forEach { ShopApi.setCartQuantity(it, 1) }
        open(OrderCreationFragment.Args(1490f, ids.map(ShopApi::cartItem)))
        // The form's rows exist only once loadingView is GONE.
        idle { screen!!.requireView().findViewById<View>(R.id.loadingView).visibility == View.GONE }
    }

    private fun ShopRun.list() = screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun ShopRun.row(block: Block): View =
        list().findViewHolderForAdapterPosition((screen as OrderCreationFragment).viewState.getBlocks().indexOf(block))!!.itemView

    /** Taps [block], answers its dialog with [option] and gives the dialog's options. */
    private fun ShopRun.choose(block: Block, option: Int): List<String> {
        tap(row(block))
        val dialog = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(dialog).performItemClick(option)
        idle()
        // The options are read after the click, as the dialog held them when answered.
        return (0 until dialog.adapter.count).map { dialog.adapter.getItem(it).toString() }
    }

    private fun ShopRun.chooseCity(option: Int) = choose(Block.CITY, option).also {
        // Choosing a city reloads the shops; this waits until the first shop option lies in the
        // chosen city, so a following SHOP choice sees the new list.
        idle { (screen as OrderCreationFragment).presenter.run { pickupShopsPresenter.options.firstOrNull()?.shop?.cityId == pickupCitiesPresenter.selected?.id } }
    }

    /** Fills in a valid pickup form, paid the [payment]th way, and creates the order. */
    private fun ShopRun.orderByPickup(payment: Int) {
        // Pickup is picked through the tagged view inside the receiving-type row, which swaps the
        // form to the pickup blocks.
        tap(row(Block.RECEIVING_TYPE).findViewWithTag(ReceivingType.PICKUP))
        chooseCity(0)
        choose(Block.SHOP, 1)
        tap(row(Block.PICKUP_ASAP))
        (row(Block.NAME) as EditText).setText("Анна")
        (row(Block.PHONE) as EditText).setText("+7 (900) 000-00-00")
        // payment is a position in the payment dialog; options 0 and 2 lead to different next
        // screens.
        choose(Block.PAYMENT, payment)
        tap(row(Block.AGREEMENT))
        tap(row(Block.CREATE))
    }

    @Test
    fun formShowsTheRowsOfEachTypeAndKeepsWhatWasTyped() = ShopRun().use { run ->
        run.form("1")
        (run.row(Block.NAME) as EditText).setText("Анна")
        // Courier delivery is the starting type, so its district and delivery rows appear, each
        // with "—" for no value.
        assertEquals(listOf("Город: —", "Район: —", "Дата доставки: —", "Время доставки: —", "Доставить как можно скорее", "Оплата: —"),
            run.texts().filter { it.contains(':') || it.contains("скорее") })
        run.tap(run.row(Block.RECEIVING_TYPE).findViewWithTag(ReceivingType.PICKUP))
        assertEquals(Block.of(ReceivingType.PICKUP), (run.screen as OrderCreationFragment).viewState.getBlocks())
        // Texts 4 to 8 are the pickup selectors after the swap, and the typed name survives it.
        assertEquals(listOf("Город: —", "Магазин: —", "Дата получения: —", "Время получения: —", "Получить как можно скорее"), run.texts().subList(4, 9))
        assertEquals("Анна", (run.row(Block.NAME) as EditText).text.toString())
    }

    @Test
    fun selectorsShowTheirChoicesAndWhatHangsOnThem() = ShopRun().use { run ->
        run.form("1")
        assertEquals(listOf("Москва"), run.chooseCity(0))
        // Each choose returns the dialog's options; DISTRICT lists the chosen city's districts.
        assertEquals(listOf("Центральный", "Северный"), run.choose(Block.DISTRICT, 1))
        assertEquals(3, run.choose(Block.DELIVERY_DATE, 0).size)
        assertEquals(listOf("с 10:00 до 14:00", "с 14:00 до 18:00"), run.choose(Block.DELIVERY_TIME, 1))
        assertEquals(listOf("Город: Москва", "Район: Северный", "Время доставки: с 14:00 до 18:00"),
            listOf(Block.CITY, Block.DISTRICT, Block.DELIVERY_TIME).map { (run.row(it) as TextView).text.toString() })
        run.tap(run.row(Block.RECEIVING_TYPE).findViewWithTag(ReceivingType.PICKUP))
        assertEquals(listOf("Москва", "Санкт-Петербург"), run.chooseCity(1))
        assertEquals(listOf("Весна на Невском"), run.choose(Block.SHOP, 0))
    }

    @Test
    @Config(qualifiers = "h470dp")
    fun createMarksTheInvalidRowsAndScrollsToTheFirstSendingNothing() = ShopRun().use { run ->
        run.form("1")
        // The short h470dp screen cannot show every row, so CREATE is scrolled into view first.
        run.list().scrollToPosition(Block.of(ReceivingType.COURIER_DELIVERY).indexOf(Block.CREATE))
        run.idle()
        run.tap(run.row(Block.CREATE))
        // After a failed create, position 1 must be the first visible row, the first invalid one.
        assertEquals(1, (run.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertTrue((run.row(Block.CITY) as TextView).error != null)
        val invalid = (run.screen as OrderCreationFragment).viewState.getBlocksState()!!.invalidFields
        assertTrue(Block.PHONE in invalid && Block.EMAIL !in invalid)
        // The cart quantity is unchanged, so no order was placed.
        assertEquals(1, ShopApi.cartItem("1").quantity)
    }

    @Test
    fun createOrdersTheCartThenOpensThePaymentMethodsOrTheBanksPage() = ShopRun().use { run ->
        run.form("1")
        // Option 0 opens the payment methods with every available type for order 1001.
        run.orderByPickup(0)
        run.idle { run.screen is PaymentMethodFragment }
        assertEquals(PaymentMethodFragment.Args(ru.syneren.eshop.domain.model.OrderFields("1001", 1490f), AvailableType.values().toList()),
            (run.screen as PaymentMethodFragment).args)
        // A second order in the same run gets id 1002, and option 2 opens the bank's page for it.
        run.form("4")
        run.orderByPickup(2)
        run.idle { run.screen is PayWebFragment }
        assertEquals("https://pay.localhost/orders/1002", (run.screen as PayWebFragment).args.url)
    }

    @Test
    fun anUnavailableItemOpensItsDetailsAndAnEmptyCartGoesBack() = ShopRun().use { run ->
        run.form("5")
        run.orderByPickup(0)
        run.idle { run.screen is CatalogItemDetailsFragment }
        // Item 5 cannot be ordered, so creating opens its details with the from-cart flag set.
        assertEquals(CatalogItemDetailsFragment.Args("5", emptyList(), true), (run.screen as CatalogItemDetailsFragment).args)
        ShopApi.setCartQuantity("5", 0)
        // With item 5 removed the cart is empty; creating then leaves the form.
        run.form()
        run.orderByPickup(0)
        run.idle { run.screen !is OrderCreationFragment }
    }

    @Test
    fun callDialsTheSupportAndAFailedLoadRetries() = ShopRun().use { run ->
        ShopApi.setCartQuantity("1", 1)
        run.server.isDown = true
        // Opened while the server is down, the form shows the LOAD_ERROR row; tapping it after the
        // server returns loads again.
        run.form()
        run.server.isDown = false
        run.tap(run.row(Block.LOAD_ERROR))
        run.idle { run.texts().contains("Оформить заказ") }
        run.screen!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.call, 0)
        assertEquals("tel:+7 800 000-00-00", shadowOf(run.activity).nextStartedActivity.dataString)
        run.tap(run.row(Block.AGREEMENT))
        assertTrue((run.row(Block.AGREEMENT) as CheckBox).isChecked)
        run.tap(run.row(Block.AGREEMENT))
        assertFalse((run.row(Block.AGREEMENT) as CheckBox).isChecked)
    }

    @Test
    fun requiredRowsFollowTheTypeAndPhoneAndEmailHaveTheirForms() {
        val delivery = BlocksStateRef(ReceivingType.COURIER_DELIVERY, mapOf(Block.PHONE to "8 900 000 00 00", Block.EMAIL to "anna@mail"))
        assertEquals(setOf(Block.CITY, Block.DISTRICT, Block.STREET, Block.HOUSE, Block.DELIVERY_DATE, Block.DELIVERY_TIME, Block.NAME,
            Block.EMAIL, Block.PAYMENT, Block.AGREEMENT), delivery.findInvalidFields())
        // For pickup with PICKUP_ASAP in the third argument, no date or time is demanded; "+7 900
        // 000 00 0", one digit short, fails while the full email passes.
        val pickup = BlocksStateRef(ReceivingType.PICKUP, mapOf(Block.PHONE to "+7 900 000 00 0", Block.EMAIL to "anna@mail.ru"), setOf(Block.PICKUP_ASAP))
        assertEquals(setOf(Block.CITY, Block.SHOP, Block.NAME, Block.PHONE, Block.PAYMENT, Block.AGREEMENT), pickup.findInvalidFields())
    }
}
