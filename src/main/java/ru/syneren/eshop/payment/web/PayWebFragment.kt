/*
 * Shows a payment page in a WebView inside an MVP fragment, and sends back navigation to the
 * router and dialog requests to the fragment's context. setupViews enables JavaScript and installs
 * a custom WebViewClient built around a TrustManagerFactory loaded from two raw certificate
 * resources, then loads the page. The client hides the spinner when a page finishes. On an SSL
 * error it proceeds only if the server certificate passes that bundled store and matches the page
 * host. It also intercepts two URL prefixes and notifies the presenter instead of loading them.
 */
package ru.syneren.eshop.payment.web

import android.net.Uri
import android.net.http.SslError
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.android.synthetic.main.shopping_cart_pay_fragment.*
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import okhttp3.internal.tls.OkHostnameVerifier
import ru.eshop.vesna.R
import ru.syneren.eshop.presentation.payment.BackListener
import ru.syneren.eshop.presentation.payment.DialogListener
import ru.syneren.eshop.presentation.payment.PayWebViewState
import ru.syneren.eshop.presentation.payment.PayWebView
import ru.syneren.eshop.presentation.payment.PayWebViewModel
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.MvpFragment
import ru.syneren.eshop.ui.payment.common.dialog.dismissDialog
import ru.syneren.eshop.ui.payment.common.dialog.showDialog

class PayWebFragment : MvpFragment<PayWebViewState, DialogListener, PayWebView, BackListener, PayWebViewModel, PayWebFragment.Args>() {

    companion object {
        /**
         * Raw resource names of the PEM files, also used as keystore aliases;
         * buildTrustManagerFactory pairs each stream with its name by index, so the order matters.
         */
        private val certNames = listOf("root", "sub")
    }

    class DefaultViewState : PayWebViewState {
    }

    /**
     * Given to the base fragment through getListener; onBackToRoot calls backTo(null) while onBack
     * calls exit.
     */
    private val backListener = object : BackListener {
        override fun onBackToRoot() {
            router.backTo(null)
        }

        override fun onBack() {
            router.exit()
        }
    }
    /**
     * Both callbacks do nothing when the fragment is detached and context is null.
     */
    private val dialogListener = object : DialogListener {
        override fun onShowDialog() {
            context?.let { showDialog(it) }
        }

        override fun onDismissDialog() {
            context?.let { dismissDialog(it) }
        }
    }
    override fun getListener() = backListener

    override fun getViewCallbacks() = dialogListener

    override var isLocked = false

    override fun createViewState(): PayWebViewState = DefaultViewState()

    override val layoutRes = R.layout.shopping_cart_pay_fragment

    /**
     * view!! throws if the toolbar is read before the view exists or after it is destroyed.
     */
    override val toolbar: Toolbar
        get() = view!!.findViewById(R.id.toolbar)

    override val backgroundRes: Int = R.drawable.main_back

    /**
     * The presenter receives the URL from the fragment arguments, while setupViews loads state.url
     * rather than args.url.
     */
    override fun createPresenter(): PayWebViewModel = PayWebViewModel(args.url)

    override val serializer: KSerializer<Args> = Args.serializer()

    @Serializable
    data class Args(val url: String): FragmentArgs<PayWebFragment>(::PayWebFragment) {
        companion object
    }

    /**
     * The client must be installed before loadUrl, or SSL errors and redirects of the first load
     * reach the default client, which cancels on SSL errors.
     */
    override fun setupViews() {
        wvContent.settings.javaScriptEnabled = true
        wvContent.webViewClient = createWebViewClient(buildTrustManagerFactory())

        wvContent.loadUrl(state.url)
    }

    // Trust store built from the bundled raw certificates
    private fun buildTrustManagerFactory(): TrustManagerFactory {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // All streams are opened up front; use closes each one once its certificate is parsed
        // below.
        val certificateStreams = certNames.map { loadCertificateStream(it) }

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null, null) initialises an empty keystore, so it holds only the bundled entries
        // added next.
        keyStore.load(null, null)
        certificateStreams.forEachIndexed { index, certificateStream ->
            val certificate = certificateStream.use {
                certificateFactory.generateCertificate(it)
            }
            // Index 0 stores the first file under alias "root" and index 1 the second under "sub".
            keyStore.setCertificateEntry(certNames[index], certificate)
        }

        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // The resulting trust managers accept only chains anchored at these keystore entries, not
        // the system CAs.
        trustManagerFactory.init(keyStore)

        return trustManagerFactory
    }

    private fun createWebViewClient(trustManagerFactory: TrustManagerFactory) =
        object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // spinnerProgress may be null once the view is gone, hence the ?. call.
                spinnerProgress?.visibility = View.GONE
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                Log.d("WEB_VIEW_EXAMPLE", "onReceivedSslError")
                // Starts false so any path that does not finish a successful check ends in cancel.
                var pass = false
                // Untrusted certificates are accepted only if they pass the bundled trust store
                if (null != error && error.primaryError == SslError.SSL_UNTRUSTED) {
                    val cert = error.certificate
                    Log.d("WEB_VIEW_EXAMPLE", "subjectDN: " + cert.issuedTo.dName)
                    try {
                        // The X509Certificate is read from the private field mX509Certificate by
                        // reflection; if that field is missing or holds another type, the outer
                        // catch logs the error and pass stays false.
                        val x509Certificate = cert.javaClass.getDeclaredField("mX509Certificate")
                        x509Certificate.isAccessible = true
                        val cA = x509Certificate.get(cert) as X509Certificate
                        val x509Certificates = arrayOf(cA)

                        val trustManagers = trustManagerFactory.trustManagers
                        // return@run leaves the loop at the first X509TrustManager whose check
                        // completes, keeping that pass value even if host verification gave false;
                        // a manager that throws is logged and the next one is tried.
                        kotlin.run {
                            trustManagers.forEach {
                                if (it is X509TrustManager){
                                    try {
                                        // The chain holds just the server certificate, checked
                                        // against a keystore holding only the bundled "root" and
                                        // "sub" entries; it must also name the page's host.
                                        it.checkServerTrusted(x509Certificates, "generic")
                                        // The host comes from the failing URL, so a certificate
                                        // trusted by the store but issued for another host still
                                        // leaves pass false.
                                        pass = OkHostnameVerifier.verify(Uri.parse(error.url).host.orEmpty(), cA)
                                        return@run
                                    } catch (e: Exception) {
                                        Log.e("WEB_VIEW_EXAMPLE", "verify trustManager failed", e)
                                    }
                                }
                            }
                        }

                        Log.d("WEB_VIEW_EXAMPLE", "passVerify: $pass")

                    } catch (e: Exception) {
                        Log.e("WEB_VIEW_EXAMPLE", "verify cert fail", e)
                    }
                }
                // proceed continues the load despite the error and cancel stops it; with a null
                // handler nothing happens.
                if (pass) {
                    handler?.proceed()
                } else {
                    handler?.cancel()
                }
            }


            // Returning true keeps the page from loading and hands control to the view model. Only
            // a URL that starts with a return address triggers it, not one carrying it in a query.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return when {
                    url?.startsWith("https://www.google.ru/") == true -> {
                        presenter.onGoogleUrl()
                        return true
                    }
                    url?.startsWith("https://amigo.com/") == true -> {
                        presenter.onAmigoUrl()
                        return true
                    }
                    else -> super.shouldOverrideUrlLoading(view, url)
                }
            }
        }

    private fun loadCertificateStream(certName: String): InputStream {
        // Trimming drops surrounding whitespace before the markers are stripped and the body is
        // Base64-decoded.
        return readRawResource(certName).trim().pemToStream()
    }

    /**
     * getIdentifier finds the raw resource by name in the activity's package, and requireActivity
     * throws if the fragment is detached. An unknown name gives 0, and openRawResource then throws
     * NotFoundException.
     */
    private fun readRawResource(name: String): String =
        resources.openRawResource(resources.getIdentifier(name, "raw", requireActivity().packageName))
            .readBytes().toString(StandardCharsets.ISO_8859_1)

    private fun String.pemToStream(): InputStream = stripPemHeaders().decodeToStream()

    private fun String.decodeToStream(): InputStream {
        // Decodes what is left after marker removal; input that is not valid Base64 makes decode
        // throw IllegalArgumentException, which propagates out of setupViews.
        val decoded = Base64.decode(this, Base64.NO_WRAP)
        return ByteArrayInputStream(decoded)
    }

    /**
     * Strips newlines and the BEGIN/END markers of both public-key and certificate PEM blocks,
     * leaving the Base64 body for decodeToStream.
     */
    private fun String.stripPemHeaders() = replace("\\s+", "")
        .replace("\n", "")
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("-----BEGIN CERTIFICATE-----", "")
        .replace("-----END CERTIFICATE-----", "")
}
