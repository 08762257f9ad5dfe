/*
 * Drives BarcodeAnalyzer with synthetic camera frames and records what it reports. frame paints a
 * CODE_128 pattern into a luminance plane and wraps it in a dynamic-proxy ImageProxy that counts
 * close calls. The found, failures and closed fields collect the callbacks for one test. The
 * callbacks may come later, so each test waits with ShopRun.idle on a condition before asserting.
 */
package ru.syneren.eshop.barcode

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syneren.eshop.ShopRun

@RunWith(RobolectricTestRunner::class)
class BarcodeAnalyzerTest {
    private val found = mutableListOf<String?>()
    private val failures = mutableListOf<Exception>()
    private var closed = 0

    /** A 400x120 frame whose Y plane holds [text] as a printed CODE_128 barcode (blank when null). */
    private fun frame(text: String?, planeSize: Int = 400 * 120): ImageProxy {
        val bits = text?.let { Code128Writer().encode(it, BarcodeFormat.CODE_128, 400, 120) }
        // The bytes are row-major with 400 per row: a set bit becomes 0 (black) and any other
        // pixel -1, which is 0xFF (white) as a signed byte. A null text leaves every pixel white.
        val luminance = ByteArray(planeSize) { i -> if (bits?.get(i % 400, i / 400) == true) 0 else -1 }
        val plane = object : Image.Plane() {
            override fun getRowStride() = 400
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 400
            override fun getHeight() = 120
            override fun getTimestamp() = 0L
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
            override fun getTransform() = 0
            override fun getScalingMode() = 0
        }
        // Only getImage and close are answered; close increments the counter, and every other
        // method returns null.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) { "getImage" -> image; "close" -> closed++.let { null }; else -> null }
        } as ImageProxy
    }

    private fun ShopRun.analyzer() = BarcodeAnalyzer(activity, { found += it.rawValue }, { failures += it })

    @Test
    fun reportsTheFirstCode128Barcode() = ShopRun().use { run ->
        run.analyzer().analyze(frame("4607001234567"))
        run.idle { found.isNotEmpty() }
        assertEquals(listOf("4607001234567"), found)
        assertEquals(1, closed)
    }

    @Test
    fun framesWithinASecondOfTheLastAnalysedOneAreSkipped() = ShopRun().use { run ->
        val analyzer = run.analyzer()
        analyzer.analyze(frame("FIRST-1"))
        analyzer.analyze(frame("SECOND-2"))
        // Sleeping past one second lets the third frame through, after the second one was dropped
        // for coming too soon.
        Thread.sleep(1100)
        analyzer.analyze(frame("THIRD-3"))
        run.idle { found.size == 2 }
        assertEquals(listOf("FIRST-1", "THIRD-3"), found)
        // All three frames are closed, including the skipped one.
        assertEquals(3, closed)
    }

    @Test
    fun blankFrameCallsNothingAndFailingScanCallsOnFailure() = ShopRun().use { run ->
        run.analyzer().analyze(frame(null))
        run.analyzer().analyze(frame("AFTER-BLANK"))
        run.idle { found.isNotEmpty() }
        assertEquals(listOf("AFTER-BLANK"), found)
        assertTrue(failures.isEmpty())
        // A 100-byte plane is far smaller than 400x120, so reading it runs past the end, and the
        // exception must reach onFailure.
        run.analyzer().analyze(frame("SHORT", planeSize = 100))
        run.idle { failures.isNotEmpty() }
        assertTrue(failures.single() is IndexOutOfBoundsException)
    }
}
