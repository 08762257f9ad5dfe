package ru.syneren.eshop.presentation.payment

import ru.syneren.eshop.screens.MvpPresenter

/** The payment page's view state: the page writes nothing back. */
interface PayWebViewState

data class PayWebView(val url: String)

interface DialogListener {
    fun onShowDialog()
    fun onDismissDialog()
}

interface BackListener {
    fun onBackToRoot()
    fun onBack()
}

/**
 * Ends the payment when the page goes to one of the bank's return addresses: google.ru when it is
 * paid (back to the tab's root), amigo.com when it is not (back one screen).
 */
class PayWebViewModel(url: String) : MvpPresenter<PayWebViewState, DialogListener, PayWebView, BackListener>() {
    override val state = PayWebView(url)

    fun onGoogleUrl() = endPayment { it.onBackToRoot() }

    fun onAmigoUrl() = endPayment { it.onBack() }

    private fun endPayment(leave: (BackListener) -> Unit) {
        callbacks?.onShowDialog()
        listener?.let(leave)
        callbacks?.onDismissDialog()
    }
}
