/*
 * Opens the dial screen with the number filled in; ACTION_DIAL needs no call permission.
 */
package ru.syneren.eshop.screens.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object PhoneUtils {
    /** Opens the dialler with [phone]. */
    fun call(context: Context, phone: String) = context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}
