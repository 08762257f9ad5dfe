/*
 * Runs the choice and the start of an order's payment. The chosen method is kept in state. On the
 * order click, the server places the order with that type, and the result decides the route. For
 * Google Pay, a payment request is built as JSON for the screen's Google Pay client. A returned
 * page URL opens the bank's page; otherwise the flow exits to the root. Google Pay's outcome comes
 * back through the token, cancel and error methods, which lead to onPaymentFinished.
 */
package ru.syneren.eshop.presentation.payment

import android.util.Log
import com.google.android.gms.wallet.PaymentsClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import ru.syneren.eshop.api.ShopApi
import ru.syneren.eshop.domain.model.OrderFields
import ru.syneren.eshop.entity.googlePay.PaymentRequest
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod
import ru.syneren.eshop.screens.MvpPresenter

interface PaymentMethodsState {
    fun setCanGoForward(canGoForward: Boolean)
    fun canGoForward(): Boolean
    fun isLoadInProcess(): Boolean
    fun setLoadInProcess(inProcess: Boolean)
    fun setSelectedMethod(method: PaymentMethod?)
    fun getPaymentMethods(): List<PaymentMethod>
    fun getSelectedMethod(): PaymentMethod?
    fun setPaymentMethods(paymentMethods: List<PaymentMethod>)
}

/** The presenter's state: the order, its payment methods and the one chosen. */
class PaymentMethodsEvents(val orderFields: OrderFields, val methods: List<PaymentMethod>) {
    var selected: PaymentMethod? = null
}

interface PayCallbacks {
    fun onPaymentStarted()
    fun onPaymentFinished()
    fun loadPaymentData(paymentDataParamsStr: String)
    fun createPaymentRequest(total: Double): PaymentRequest
}

interface WebViewCallbacks {
    fun openPaymentPage(webViewUrl: String)
    fun exitToRoot()
}

/**
 * The payment of the order [orderFields] by one of [paymentTypes]: on receipt (the order is placed), by card
 * on the bank's page, or by Google Pay through the screen's [paymentsClient] (the token goes to the server).
 */
class PaymentMethodPresenter(
    paymentTypes: List<PaymentMethod.AvailableType>,
    orderFields: OrderFields,
    @Suppress("UNUSED_PARAMETER") paymentsClient: PaymentsClient
) : MvpPresenter<PaymentMethodsState, PayCallbacks, PaymentMethodsEvents, WebViewCallbacks>() {
    /**
     * One PaymentMethod per available type, in the given order; nothing is selected at first.
     */
    override val state = PaymentMethodsEvents(orderFields, paymentTypes.map(::PaymentMethod))

    /**
     * Applied again on every attach, so a recreated view gets back the list and the earlier
     * choice.
     */
    override fun onAttach() {
        view?.setPaymentMethods(state.methods)
        view?.setSelectedMethod(state.selected)
    }

    fun onMethodSelected(method: PaymentMethod) {
        state.selected = method
        view?.setSelectedMethod(method)
    }

    fun onOrderClicked() {
        // With no method chosen, the click does nothing.
        val type = state.selected?.type ?: return
        view?.setLoadInProcess(true)
        // pageUrl is the server's answer to placing the order; Google Pay is checked first below,
        // so for that type the URL is not used.
        io({ ShopApi.placeOrder(getOrderNumber(), type) }) { pageUrl ->
            view?.setLoadInProcess(false)
            when {
                type == PaymentMethod.AvailableType.GOOGLE_PAY -> callbacks?.run {
                    onPaymentStarted()
                    // The order's total goes in as a Double, for example 1499.5. The request is
                    // encoded with the API's shared Json, so the screen receives a string.
                    loadPaymentData(ShopApi.json.encodeToString(PaymentRequest.serializer(), createPaymentRequest(state.orderFields.totalPrice.toDouble())))
                }
                pageUrl != null -> listener?.openPaymentPage(pageUrl)
                else -> listener?.exitToRoot()
            }
        }
    }

    fun onGooglePayCancelled() {
        callbacks?.onPaymentFinished()
    }

    fun onGooglePayError(message: String) {
        Log.w("Payment", "Google Pay: $message")
        callbacks?.onPaymentFinished()
    }

    fun onGooglePayTokenReceived(token: String) {
        // The flag stays set while the token is sent; the result block clears it, and so does
        // onLoadError if the call fails.
        view?.setCanGoForward(true)
        io({ ShopApi.payWithGooglePay(getOrderNumber(), token) }) {
            view?.setCanGoForward(false)
            callbacks?.onPaymentFinished()
            listener?.exitToRoot()
        }
    }

    fun getOrderNumber() = state.orderFields.orderNumber

    /** Google Pay's card method, with the shop's payment gateway when [withTokenization]. */
    fun getAllowedPaymentMethod(withTokenization: Boolean): JsonObject = buildJsonObject {
        put("type", "CARD")
        putJsonObject("parameters") {
            putJsonArray("allowedAuthMethods") { add("PAN_ONLY"); add("CRYPTOGRAM_3DS") }
            putJsonArray("allowedCardNetworks") { add("VISA"); add("MASTERCARD") }
        }
        if (withTokenization) putJsonObject("tokenizationSpecification") {
            put("type", "PAYMENT_GATEWAY")
            putJsonObject("parameters") { put("gateway", "shop"); put("gatewayMerchantId", "shop") }
        }
    }

    /**
     * Every failed call of this presenter ends here. It clears the loading and forward flags and
     * ends the payment on screen.
     */
    override fun onLoadError() {
        view?.setLoadInProcess(false)
        view?.setCanGoForward(false)
        callbacks?.onPaymentFinished()
    }
}
