/*
 * Keeps at most one wait dialog, in a field at file level: showing one first closes any earlier
 * dialog, and dismissing closes the current one and forgets it.
 */
package ru.syneren.eshop.ui.payment.common.dialog

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import ru.eshop.vesna.R

private var shownDialog: Dialog? = null

/** Shows the modal wait dialog while a payment ends. */
fun showDialog(context: Context) {
    dismissDialog(context)
    // Not cancelable, so only dismissDialog closes it.
    shownDialog = AlertDialog.Builder(context).setMessage(R.string.payment_wait).setCancelable(false).show()
}

fun dismissDialog(@Suppress("UNUSED_PARAMETER") context: Context) {
    shownDialog?.dismiss()
    shownDialog = null
}
