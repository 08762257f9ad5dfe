/*
 * These tests open the pay web screen for a URL and drive its WebViewClient through Robolectric's
 * shadow. They cover page loading and the spinner, return addresses that close pay pages, and an
 * SSL error handler that proceeds only for certificates the bundled authorities verify. page opens
 * Args and returns the wvContent WebView, so later calls act on the newest screen.
 */
package ru.syneren.eshop.payment.web

import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.eshop.vesna.R
import ru.syneren.eshop.ShopRun
import ru.syneren.eshop.screens.NavigateCommand

@RunWith(RobolectricTestRunner::class)
class PayWebFragmentTest {
    private fun ShopRun.page(url: String) = open(PayWebFragment.Args(url)).requireView().findViewById<WebView>(R.id.wvContent)!!

    @Test
    fun loadsThePageAndHidesTheSpinnerWhenFinished() = ShopRun().use { run ->
        val page = run.page("https://pay.localhost/7")
        // The shadow records the last URL the fragment asked to load.
        assertEquals("https://pay.localhost/7", shadowOf(page).lastLoadedUrl)
        assertTrue(page.settings.javaScriptEnabled)
        val spinner = run.screen!!.requireView().findViewById<View>(R.id.spinnerProgress)!!
        assertEquals(View.VISIBLE, spinner.visibility)
        // No page load finishes under Robolectric, so the test calls onPageFinished itself.
        shadowOf(page).webViewClient.onPageFinished(page, "https://pay.localhost/7")
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun returnAddressesEndThePaymentAsPaidOrNot() = ShopRun().use { run ->
        run.activity.router.navigate(NavigateCommand(PayWebFragment.Args("https://pay.localhost/root"), false))
        val second = run.page("https://pay.localhost/2")
        val third = run.page("https://pay.localhost/3")
        // Links on the same host stay inside the WebView, even with a return address in the query.
        assertFalse(shadowOf(third).webViewClient.shouldOverrideUrlLoading(third, "https://pay.localhost/4"))
        assertFalse(shadowOf(third).webViewClient.shouldOverrideUrlLoading(third, "https://pay.localhost/4?return=https://amigo.com/"))
        // A link to another host is taken over, and after idle one pay screen is closed, leaving
        // the second page.
        assertTrue(shadowOf(third).webViewClient.shouldOverrideUrlLoading(third, "https://amigo.com/?order=7"))
        run.idle()
        assertEquals("https://pay.localhost/2", (run.screen as PayWebFragment).args.url)
        // No dialog is left showing after the return.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // From the second page, another host's link closes it too, leaving the root.
        assertTrue(shadowOf(second).webViewClient.shouldOverrideUrlLoading(second, "https://www.google.ru/?order=7"))
        run.idle()
        assertEquals("https://pay.localhost/root", (run.screen as PayWebFragment).args.url)
    }

    @Test
    fun sslErrorProceedsOnlyForCertificatesTheBundledAuthoritiesVerify() = ShopRun().use { run ->
        val page = run.page("https://pay.localhost/7")
        fun answer(certificate: String, error: Int, url: String = "https://pay.localhost/"): String {
            // Certificates are read from the test resources under /certs.
            val x509 = javaClass.getResourceAsStream("/certs/$certificate").use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
            // The answer stays "none" if the handler is never called.
            var answer = "none"
            val handler = object : SslErrorHandler() {
                override fun proceed() { answer = "proceed" }
                override fun cancel() { answer = "cancel" }
            }
            shadowOf(page).webViewClient.onReceivedSslError(page, handler, SslError(error, SslCertificate(x509), url))
            return answer
        }
        // Only the server.pem certificate, with SSL_UNTRUSTED, on pay.localhost proceeds.
        assertEquals("proceed", answer("server.pem", SslError.SSL_UNTRUSTED))
        // Changing the certificate, the error or the host, as in the next three checks, cancels.
        assertEquals("cancel", answer("other.pem", SslError.SSL_UNTRUSTED))
        assertEquals("cancel", answer("server.pem", SslError.SSL_EXPIRED))
        assertEquals("cancel", answer("server.pem", SslError.SSL_UNTRUSTED, "https://other.localhost/"))
    }
}
