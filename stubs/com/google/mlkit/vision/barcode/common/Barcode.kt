// Replacement for ML Kit's Barcode (ML Kit's scanning is native and does not run on the JVM).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_CODE_128 = 1
    }
}
