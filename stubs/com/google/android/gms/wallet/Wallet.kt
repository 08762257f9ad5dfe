// Stand-in for Google Pay (com.google.android.gms.wallet, a billing service that is not served):
// only the members the app calls: the payment result that the activity reads from its intent.
package com.google.android.gms.wallet

import android.content.Intent
import com.google.android.gms.common.api.Status

class PaymentData private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        const val EXTRA_PAYMENT_DATA = "paymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let(::PaymentData)
    }
}

object AutoResolveHelper {
    const val RESULT_ERROR = 1
    const val EXTRA_STATUS = "status"

    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)
}
