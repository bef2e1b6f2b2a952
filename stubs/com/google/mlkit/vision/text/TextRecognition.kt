// Stand-in for ML Kit's TextRecognition entry point (com.google.mlkit), which no registry here
// serves: getClient hands out the Tesseract-backed TextRecognizer.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
