/*
 * Shows the checkout step where the user picks a payment type from the fragment arguments and
 * places the order, with PaymentMethodPresenter making the decisions. onCreate builds a production
 * Google Pay PaymentsClient, which createPresenter hands to the presenter. setupViews registers a
 * callback on MainActivity, which receives the Google Pay sheet's result and forwards a cancel,
 * error or token to the presenter. The presenter writes its state into the anonymous view state,
 * which mirrors it into the adapter and loading indicator. It calls back through PayCallbacks to
 * show progress, build or launch the Google Pay request, and through WebViewCallbacks to open a
 * payment web page or go back to the root.
 */
package ru.syneren.eshop.checkout.payment

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.roundToLong

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

import ru.eshop.vesna.R
import ru.syneren.eshop.App
import ru.syneren.eshop.ViewIds
import ru.syneren.eshop.entity.googlePay.OrderInfo
import ru.syneren.eshop.entity.googlePay.PaymentRequest
import ru.syneren.eshop.entity.googlePay.PurchaseFlow
import ru.syneren.eshop.entity.googlePay.TotalPriceType
import ru.syneren.eshop.entity.googlePay.TransactionInfo
import ru.syneren.eshop.domain.model.OrderFields
import ru.syneren.eshop.entity.shoppingCart.PaymentMethod
import ru.syneren.eshop.presentation.payment.PayCallbacks
import ru.syneren.eshop.presentation.payment.PaymentMethodPresenter
import ru.syneren.eshop.presentation.payment.PaymentMethodsEvents
import ru.syneren.eshop.presentation.payment.PaymentMethodsState
import ru.syneren.eshop.presentation.payment.WebViewCallbacks
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.screens.checkout.order.progress.hidePaymentProgress
import ru.syneren.eshop.screens.checkout.order.progress.showPaymentProgress
import ru.syneren.eshop.screens.checkout.payment.adapter.PaymentMethodsAdapter
import ru.syneren.eshop.payment.web.PayWebFragment
import ru.syneren.eshop.ui.main.MainActivity

class PaymentMethodFragment : MvpFragment<PaymentMethodsState, PayCallbacks, PaymentMethodsEvents, WebViewCallbacks, PaymentMethodPresenter, PaymentMethodFragment.Args>() {

    /**
     * Serializable arguments for this screen; both fields go straight to the presenter's
     * constructor in createPresenter.
     */
    @Serializable
    data class Args(
        val orderFields: OrderFields,
        val paymentTypes: List<PaymentMethod.AvailableType>
    ) : FragmentArgs<PaymentMethodFragment>(::PaymentMethodFragment)

    override val backgroundRes: Int? = R.drawable.main_back
    override val layoutRes: Int = R.layout.shopping_cart_payment_method_fragment

    private lateinit var paymentMethodsAdapter: PaymentMethodsAdapter
    private var paymentsClient: PaymentsClient? = null
    /**
     * Never reassigned in this class, so isBackArrowShown always returns false.
     */
    private var showBackArrow = false

    override val serializer: KSerializer<Args> = Args.serializer()

    override fun getListener(): WebViewCallbacks {
        return webViewCallbacks
    }

    override fun getViewCallbacks(): PayCallbacks {
        return payCallbacks
    }

    /**
     * Uses presenter and a non-null view, so the presenter must exist and the view must be
     * inflated before this runs, or the calls or the !! throw.
     */
    override fun setupViews() {
        (activity as MainActivity).setPaymentResultCallback(object : MainActivity.PaymentResultCallback {
            override fun onCancelled() {
                presenter.onGooglePayCancelled()
            }

            override fun onError(status: Status) {
                // A Status with no message reaches the presenter as an empty string, not null.
                presenter.onGooglePayError(status.statusMessage ?: "")
            }

            override fun onTokenReceived(token: String) {
                presenter.onGooglePayTokenReceived(token)
            }
        })
        // Selections in the list are reported to the presenter. The state setters below use this
        // lateinit adapter, so calling them before setupViews throws
        // UninitializedPropertyAccessException.
        paymentMethodsAdapter = PaymentMethodsAdapter(presenter::onMethodSelected)
        view?.findViewById<RecyclerView>(ViewIds.paymentMethodsList)!!.adapter = paymentMethodsAdapter
        view?.findViewById<TextView>(ViewIds.orderButton)!!.run {
            text = getString(R.string.shoppingCart_orderDo)
            setOnClickListener {
                presenter.onOrderClicked()
            }
        }
    }

    /**
     * Requires onCreate to have run first, because paymentsClient is still null before then and
     * the !! would throw.
     */
    override fun createPresenter(): PaymentMethodPresenter {
        return PaymentMethodPresenter(
            args.paymentTypes,
            args.orderFields,
            paymentsClient!!
        )
    }

    override fun createViewState(): PaymentMethodsState {
        return object : PaymentMethodsState {

            /**
             * The getters return these cached values, not anything read back from the views.
             */
            private var canGoForward = false
            private var loadInProcess = false
            private var selected: PaymentMethod? = null
            private var methods: List<PaymentMethod> = emptyList()

            override fun setCanGoForward(canGoForward: Boolean) {
                // The loading indicator is shown while either flag is set
                view?.findViewById<View>(ViewIds.loadingIndicator)!!.isVisible = canGoForward || isLoadInProcess()
                // The visibility check uses the new canGoForward together with the stored loading
                // flag. For example, passing false while loading is true keeps the indicator
                // visible.
                this.canGoForward = canGoForward
            }

            override fun canGoForward(): Boolean {
                return canGoForward
            }

            override fun isLoadInProcess(): Boolean {
                return loadInProcess
            }

            override fun setLoadInProcess(inProcess: Boolean) {
                // Uses the new inProcess argument rather than the field, because the field is only
                // updated on the next line.
                view?.findViewById<View>(ViewIds.loadingIndicator)!!.isVisible = canGoForward() || inProcess
                loadInProcess = inProcess
            }

            override fun setSelectedMethod(method: PaymentMethod?) {
                // The adapter is updated before the selection is cached, so the highlighted row
                // and getSelectedMethod agree afterwards.
                paymentMethodsAdapter.setSelected(method)
                selected = method
            }

            override fun getPaymentMethods(): List<PaymentMethod> {
                return methods
            }

            override fun getSelectedMethod(): PaymentMethod? {
                return selected
            }

            override fun setPaymentMethods(paymentMethods: List<PaymentMethod>) {
                paymentMethodsAdapter.setItems(paymentMethods)
                this.methods = paymentMethods
            }

        }
    }

    override val toolbar: Toolbar get() {
        return view?.findViewById<Toolbar>(ViewIds.toolbar)!!
    }

    override fun isBackArrowShown(): Boolean {
        return this.showBackArrow
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val request = Wallet.WalletOptions.Builder()
            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
            .build()
        // Casting the activity to MainActivity throws ClassCastException if this fragment is
        // hosted by another activity.
        paymentsClient = Wallet.getPaymentsClient(activity as MainActivity, request)
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as MainActivity).setPaymentResultCallback(null)
    }

    /**
     * Returned by getListener; the presenter uses it to leave this screen.
     */
    private val webViewCallbacks = object : WebViewCallbacks {
        override fun openPaymentPage(webViewUrl: String) {
            router.navigate(NavigateCommand(PayWebFragment.Args(webViewUrl), true))
        }

        override fun exitToRoot() {
            router.backTo(null)
        }
    }

    private val payCallbacks = object : PayCallbacks {

        override fun onPaymentStarted() {
            showPaymentProgress(App.instance)
        }

        // Re-enables the order button; nothing in this class disables it, so that must happen
        // elsewhere.
        override fun onPaymentFinished() {
            hidePaymentProgress(App.instance)
            view?.findViewById<TextView>(ViewIds.orderButton)!!.isEnabled = true
        }

        override fun loadPaymentData(paymentDataParamsStr: String) {
            // The JSON is parsed even when no client exists; in that case the request is dropped
            // silently.
            val request = PaymentDataRequest.fromJson(paymentDataParamsStr)
            if (paymentsClient != null) {
                val future = paymentsClient!!.loadPaymentData(request)
                // The Google Pay sheet's result goes back to the activity, not to this fragment.
                AutoResolveHelper.resolveTask(future, (activity as MainActivity), MainActivity.PAYMENT_REQUEST_CODE)
            }
        }

        // Worked example: 1234.5649 becomes 1234564.9 and rounds to 1234565. Dividing gives
        // exactly 1234.565, and HALF_EVEN gives 1234.56 because 6 is even. The divisor is exactly
        // 1000, so the division always terminates and cannot throw.
        override fun createPaymentRequest(total: Double): PaymentRequest {
            // Rounded to three decimals first, then to two with banker's rounding
            val preparedPrice = BigDecimal((total * 1000).roundToLong())
                .divide(BigDecimal(1000.0))
                .setScale(2, RoundingMode.HALF_EVEN)
                .toString()
            val totalPriceType = TotalPriceType.FINAL
            val purchase = PurchaseFlow.COMPLETE_IMMEDIATE_PURCHASE
            // The amount is the plain decimal string from toString, in roubles, marked as the
            // final total with immediate purchase completion.
            val transactionInfo = TransactionInfo("RUB", totalPriceType, preparedPrice, purchase)
            val orderInfo = OrderInfo(orderNumber = presenter.getOrderNumber())

            // Requests Google Pay API version 2.0 with a single allowed payment method, taken from
            // the presenter, and the presenter's order number.
            return PaymentRequest(
                orderInfo = orderInfo,
                paymentTypes = listOf(presenter.getAllowedPaymentMethod(true)),
                transactionInfo = transactionInfo,
                apiVersion = 2,
                apiVersionMinor = 0
            )
        }

    }

}
