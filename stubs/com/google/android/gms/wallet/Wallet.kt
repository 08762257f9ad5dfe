// Stand-in for Google Pay (com.google.android.gms.wallet, a billing service that is not served): only the
// members the app calls. Its payment sheet answers "cancelled", unless a test's own call sets the token or
// the error of the next answer (PaymentsClient.answerToken, answerError); the answer reaches the activity's
// onActivityResult under the request code, in the form the real sheet gives.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentData private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        const val EXTRA_PAYMENT_DATA = "paymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let(::PaymentData)

        internal fun withToken(token: String) = PaymentData("""{"paymentMethodData":{"tokenizationData":{"type":"PAYMENT_GATEWAY","token":"$token"}}}""")
    }
}

class PaymentDataRequest private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}

object Wallet {
    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int) = apply { this.environment = environment }

            fun build() = WalletOptions(environment)
        }
    }

    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient()
}

class PaymentsClient internal constructor() {
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        lastRequest = request
        val token = answerToken.also { answerToken = null }
        val error = answerError.also { answerError = null }
        return when {
            token != null -> Tasks.forResult(PaymentData.withToken(token))
            error != null -> Tasks.forException(ApiException(error))
            else -> Tasks.forCanceled()
        }
    }

    companion object {
        var answerToken: String? = null
        var answerError: Status? = null
        var lastRequest: PaymentDataRequest? = null
            private set
    }
}

object AutoResolveHelper {
    const val RESULT_ERROR = 1
    const val EXTRA_STATUS = "status"

    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)

    /** Hands the outcome of [task] to [activity]'s onActivityResult under [requestCode]. */
    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            val (code, data) = when {
                done.isCanceled -> Activity.RESULT_CANCELED to null
                done.isSuccessful -> Activity.RESULT_OK to Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, done.result.toJson())
                else -> RESULT_ERROR to Intent().putExtra(EXTRA_STATUS, (done.exception as ApiException).status)
            }
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, requestCode, code, data)
        }
    }
}
