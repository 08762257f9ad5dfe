// Replacement for ML Kit's barcode scanning (native, does not run on the JVM): each image's
// luminance goes to ZXing on one background thread; the task answers on the main thread.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = setOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = setOf(format) + moreFormats.toSet() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /**
     * Only Code 128 is mapped, so any other format ML Kit reads is never passed to ZXing.
     */
    private val zxingFormats = mapOf(Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128)

    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(BarcodeScanning.executor) {
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { zxingFormats[it] }, DecodeHintType.TRY_HARDER to true)
        val (pixels, width, height) = upright(image)
        try {
            val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false))), hints)
            // There is at most one barcode per image, carrying only its raw value, while ML Kit
            // returns every barcode it finds, with its format and bounds.
            listOf(Barcode(result.text))
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    /** The luminance rows without their padding, turned clockwise by the image's rotation. */
    private fun upright(image: InputImage): Triple<ByteArray, Int, Int> {
        val (w, h) = image.width to image.height
        val turns = image.rotationDegrees / 90 % 4
        val (width, height) = if (turns % 2 == 0) w to h else h to w
        val pixels = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val (tx, ty) = when (turns) { 1 -> h - 1 - y to x; 2 -> w - 1 - x to h - 1 - y; 3 -> y to w - 1 - x; else -> x to y }
            pixels[ty * width + tx] = image.luminance[y * image.rowStride + x]
        }
        return Triple(pixels, width, height)
    }
}

object BarcodeScanning {
    internal val executor = Executors.newSingleThreadExecutor { Thread(it, "barcode-scanning").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
