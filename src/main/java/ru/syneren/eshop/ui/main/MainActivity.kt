package ru.syneren.eshop.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import org.json.JSONObject
import ru.eshop.vesna.R
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.Router

class MainActivity : AppCompatActivity() {
    interface PaymentResultCallback {
        fun onCancelled()
        fun onError(status: Status)
        fun onTokenReceived(token: String)
    }

    val router = Router(this, R.id.container)
    private var paymentResultCallback: PaymentResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
    }

    fun setPaymentResultCallback(callback: PaymentResultCallback?) {
        paymentResultCallback = callback
    }

    @Deprecated("Google Pay answers through the activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val callback = paymentResultCallback ?: return
        if (requestCode != PAYMENT_REQUEST_CODE) return
        when (resultCode) {
            RESULT_OK -> data?.let { PaymentData.getFromIntent(it) }?.let {
                val tokenization = JSONObject(it.toJson()).getJSONObject("paymentMethodData").getJSONObject("tokenizationData")
                callback.onTokenReceived(tokenization.getString("token"))
            }
            RESULT_CANCELED -> callback.onCancelled()
            AutoResolveHelper.RESULT_ERROR -> AutoResolveHelper.getStatusFromIntent(data)?.let { callback.onError(it) }
        }
    }

    @Deprecated("The back key leaves the screen through the router")
    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(R.id.container) as? MvpFragment<*, *, *, *, *, *>
        if (screen?.isLocked != true) router.exit()
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 10000
    }
}
