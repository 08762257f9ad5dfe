/*
 * Sends camera frames to an ML Kit scanner limited to CODE_128, analyzing at most one frame per
 * second. Frames that arrive too soon are closed and dropped. The scan runs asynchronously: the
 * first barcode found goes to onSuccess, a scan error goes to onFailure, and an empty result
 * reports nothing.
 */
package ru.syneren.eshop.barcode

import android.app.Activity
import android.content.Context
import android.media.Image
import android.view.WindowManager
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.TimeUnit

class BarcodeAnalyzer(
    private val activity: Activity,
    private val onSuccess: (Barcode) -> Unit,
    private val onFailure: (Exception) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * Built on the first analyzed frame and then reused. Barcodes in any format other than
     * CODE_128 give an empty result, which is ignored.
     */
    private val detector: BarcodeScanner by lazy {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_CODE_128)
            .build()
        BarcodeScanning.getClient(options)
    }

    private var lastAnalysisTime: Long = 0L

    override fun analyze(image: ImageProxy) {
        val currentTime = System.currentTimeMillis()
        // With the last analysis at 10_000 ms, a frame at 10_600 is dropped (600 < 1000), while a
        // frame at 11_000 is analyzed (1000 is not below 1000).
        if (currentTime - lastAnalysisTime < TimeUnit.SECONDS.toMillis(1)) {
            image.close()
            return // Обрабатываем не чаще одного раза в секунду
        }

        // The time is stamped only after detection has been started, so dropped frames never move
        // the one-second window forward.
        image.image!!.let { mediaImage ->
            detectBarcodes(mediaImage)
            lastAnalysisTime = currentTime // Обновляем время последнего анализа
        }
        image.close()
    }

    private fun detectBarcodes(image: Image) {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val inputImage = InputImage.fromMediaImage(image, windowManager.defaultDisplay.rotation)

        val task = detector.process(inputImage)
        // Both listeners fire after analyze has returned. When several barcodes are found, only
        // the first in the list is reported.
        task.addOnSuccessListener { barcodes -> onBarcodesDetected(barcodes) }
        task.addOnFailureListener { e -> onDetectionFailed(e) }
    }

    private fun onBarcodesDetected(barcodes: List<Barcode>) {
        if (barcodes.isNotEmpty()) {
            val barcode = barcodes.first()
            onSuccess(barcode)
        }
    }

    private fun onDetectionFailed(e: Exception) {
        onFailure(e)
    }
}
