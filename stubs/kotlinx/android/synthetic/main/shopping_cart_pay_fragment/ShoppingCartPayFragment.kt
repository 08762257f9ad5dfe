// Replacement for the view accessors that the Kotlin Android Extensions plugin generated for the
// layout shopping_cart_pay_fragment (the plugin is gone from Kotlin 2).
package kotlinx.android.synthetic.main.shopping_cart_pay_fragment

import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import ru.eshop.vesna.R

val Fragment.wvContent: WebView get() = requireView().findViewById(R.id.wvContent)

val Fragment.spinnerProgress: ProgressBar? get() = view?.findViewById(R.id.spinnerProgress)
