// Replacement for ML Kit's InputImage (ML Kit's scanning is native and does not run on the JVM):
// a copy of the frame's luminance (Y) plane and the rotation that makes it upright.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    internal val luminance: ByteArray,
    internal val rowStride: Int,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            return InputImage(ByteArray(buffer.remaining()).also { buffer.get(it) }, plane.rowStride, image.width, image.height, rotationDegrees)
        }
    }
}
