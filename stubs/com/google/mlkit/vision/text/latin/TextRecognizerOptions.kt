// Stand-in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit), which no registry here
// serves: only DEFAULT_OPTIONS.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
