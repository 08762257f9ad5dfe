/*
 * These tests open the payment method screen for an order placed through ShopApi, tap a method row
 * and check what the order button leads to. Cash places the order, the bank option opens the
 * bank's page, and Google Pay runs through a PaymentsClient whose lastRequest, answerError and
 * answerToken the test reads or sets. pay fills the cart and posts the order before opening, so
 * order() can read "orders/1001" afterwards. The last test calls the view callbacks directly to
 * check rounding.
 */
package ru.syneren.eshop.checkout.payment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.PaymentsClient
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.catalog.categories.CatalogCategoriesFragment
import ru.syneren.eshop.domain.model.OrderFields
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod.AvailableType
import ru.syneren.eshop.payment.web.PayWebFragment

@RunWith(RobolectricTestRunner::class)
class PaymentMethodFragmentTest {
    /**
     * type is a row index: 0 cash, 1 card on receipt, 2 bank site, 3 Google Pay, as listed in the
     * first test.
     */
    private fun ShopRun.pay(type: Int): View {
        ShopApi.setCartQuantity("1", 1)
        // The order posted here is read back by order() as 1001, the number passed in Args.
        ShopApi.request("POST", "orders", "{}")
        // Every AvailableType is passed, so all four rows show.
        val page = open(PaymentMethodFragment.Args(OrderFields("1001", 1490f), AvailableType.values().toList())).requireView()
        tap(page.findViewById<RecyclerView>(R.id.paymentMethodsList).getChildAt(type))
        return page
    }

    private fun order() = ShopApi.get("orders/1001", JsonObject.serializer())!!

    @Test
    fun listsTheMethodsOfTheArgsAndMarksTheOneTapped() = ShopRun().use { run ->
        val list = run.pay(1).findViewById<RecyclerView>(R.id.paymentMethodsList)
        assertEquals(listOf("Способ оплаты", "Наличными при получении", "Картой при получении", "Картой на сайте банка", "Google Pay", "Оформить заказ"), run.texts())
        val accent = run.activity.getColor(R.color.accentColor)
        // Only the tapped row, index 1, takes the accent color.
        assertEquals(listOf(false, true, false, false), (0..3).map { (list.getChildAt(it) as android.widget.TextView).currentTextColor == accent })
    }

    @Test
    fun onReceiptTheOrderIsPlacedWithTheIndicatorShownThenTheTabsRoot() = ShopRun().use { run ->
        val page = run.pay(0)
        // performClick and the next assertion run before any idle, so the loading indicator is
        // seen while the order is pending.
        page.findViewById<View>(R.id.orderButton).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.loadingIndicator).visibility)
        run.idle { run.screen is CatalogCategoriesFragment }
        // JsonElement.toString keeps the quotes of a JSON string.
        assertEquals("\"CASH\"", order()["method"].toString())
    }

    @Test
    fun byCardTheOrderOpensTheBanksPage() = ShopRun().use { run ->
        run.tap(run.pay(2).findViewById(R.id.orderButton))
        run.idle { run.screen is PayWebFragment }
        // The bank page URL is built from the order number 1001.
        assertEquals("https://pay.localhost/orders/1001", (run.screen as PayWebFragment).args.url)
    }

    @Test
    fun googlePayShowsTheProgressUntilCancelledOrFailedAndSendsATokenToTheServer() = ShopRun().use { run ->
        val page = run.pay(3)
        // The Google Pay progress is added to and removed from the activity's content view, and
        // each change is recorded.
        val content = run.activity.findViewById<ViewGroup>(android.R.id.content)
        val progress = mutableListOf<String>()
        content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { progress += "shown" }
            override fun onChildViewRemoved(parent: View, child: View) { progress += "hidden" }
        })
        run.tap(page.findViewById(R.id.orderButton))
        // With no answer set, the first attempt shows and then hides the progress.
        run.idle { progress.size == 2 }
        // 1490f is sent as a two-decimal string.
        assertTrue(PaymentsClient.lastRequest!!.toJson().contains(""""totalPrice":"1490.00""""))
        PaymentsClient.answerError = Status(CommonStatusCodes.INTERNAL_ERROR, "declined")
        run.tap(page.findViewById(R.id.orderButton))
        run.idle { progress.size == 4 }
        // After a failed payment the button is enabled again and the order has no "paid" key.
        assertTrue(page.findViewById<View>(R.id.orderButton).isEnabled)
        assertFalse(order().containsKey("paid"))
        // With a token set, the payment succeeds, the token reaches the server and the screen
        // returns to the tabs root.
        PaymentsClient.answerToken = "token-1"
        run.tap(page.findViewById(R.id.orderButton))
        run.idle { run.screen is CatalogCategoriesFragment }
        assertEquals(listOf("shown", "hidden", "shown", "hidden", "shown", "hidden"), progress)
        assertEquals("\"token-1\"", order()["token"].toString())
    }

    @Test
    fun paymentRequestRoundsTheTotalToThreeThenTwoDecimalsHalfEven() = ShopRun().use { run ->
        val callbacks = (run.open(PaymentMethodFragment.Args(OrderFields("1", 0f), emptyList())) as PaymentMethodFragment).getViewCallbacks()
        // 12.3449 rounds to 12.345 and then half-even to 12.34; 12.345 goes to 12.34 because 4 is
        // even; 12.3551 rounds to 12.355 and then up to 12.36 because 5 is odd.
        assertEquals(listOf("12.34", "12.34", "12.36"), listOf(12.3449, 12.345, 12.3551).map { callbacks.createPaymentRequest(it).transactionInfo.totalPrice })
    }
}
