// Stand-in for ML Kit's InputImage (com.google.mlkit), which no registry here serves: only
// fromBitmap (rotation is ignored), keeping the bitmap for the Tesseract-backed recognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
