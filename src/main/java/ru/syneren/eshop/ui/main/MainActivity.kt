/*
 * Hosts the screens in one container under a bottom navigation, and passes the payment sheet's
 * activity result to a single registered callback. Choosing a tab clears the whole back stack and
 * opens that tab's root screen through the router; the catalog tab is opened only on a fresh
 * start. The back key goes through the router unless the screen on top is locked.
 */
package ru.syneren.eshop.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import org.json.JSONObject
import ru.eshop.vesna.R
import ru.syneren.eshop.catalog.categories.CatalogCategoriesFragment
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.screens.NavigateCommand
import ru.syneren.eshop.screens.Router
import ru.syneren.eshop.shoppingcart.ShoppingCartFragment
import ru.syneren.eshop.shops.ShopsFragment

class MainActivity : AppCompatActivity() {
    /**
     * At most one of these is called for each result with the payment request code, and only while
     * a callback is set.
     */
    interface PaymentResultCallback {
        fun onCancelled()
        fun onError(status: Status)
        fun onTokenReceived(token: String)
    }

    val router = Router(this, R.id.container)
    private var paymentResultCallback: PaymentResultCallback? = null

    /** The root screen of each tab of the bottom navigation. */
    private val tabs = mapOf<Int, () -> FragmentArgs<*>>(
        R.id.tab_catalog to { CatalogCategoriesFragment.Args(null, null) },
        R.id.tab_cart to { ShoppingCartFragment.Args() },
        R.id.tab_shops to { ShopsFragment.Args(null) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener { openTab(it.itemId) }
        // On a fresh start only; after recreation the fragment manager restores the screens
        // itself.
        if (savedInstanceState == null) openTab(R.id.tab_catalog)
    }

    private fun openTab(id: Int): Boolean {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so each tab starts from its
        // root screen.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // getValue throws for an id that has no entry in tabs, so each menu item needs one.
        router.navigate(NavigateCommand(tabs.getValue(id)(), false))
        // Returning true makes the navigation view show the item as selected.
        return true
    }

    fun setPaymentResultCallback(callback: PaymentResultCallback?) {
        paymentResultCallback = callback
    }

    @Deprecated("Google Pay answers through the activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a callback the result is dropped, even when its request code matches.
        val callback = paymentResultCallback ?: return
        if (requestCode != PAYMENT_REQUEST_CODE) return
        when (resultCode) {
            // Reads paymentMethodData.tokenizationData.token from the payment JSON; a missing key
            // throws a JSONException.
            RESULT_OK -> data?.let { PaymentData.getFromIntent(it) }?.let {
                val tokenization = JSONObject(it.toJson()).getJSONObject("paymentMethodData").getJSONObject("tokenizationData")
                callback.onTokenReceived(tokenization.getString("token"))
            }
            RESULT_CANCELED -> callback.onCancelled()
            // An error with no status in the intent reaches no callback.
            AutoResolveHelper.RESULT_ERROR -> AutoResolveHelper.getStatusFromIntent(data)?.let { callback.onError(it) }
        }
    }

    @Deprecated("The back key leaves the screen through the router")
    override fun onBackPressed() {
        // Only a shown MvpFragment can be locked; any other fragment, or an empty container, never
        // blocks the back key. While a screen is locked, back does nothing.
        val screen = supportFragmentManager.findFragmentById(R.id.container) as? MvpFragment<*, *, *, *, *, *>
        if (screen?.isLocked != true) router.exit()
    }

    companion object {
        /**
         * The payment request must be started with this code for its result to reach the callback.
         */
        const val PAYMENT_REQUEST_CODE = 10000
    }
}
