// Stand-in for ML Kit's Text result (com.google.mlkit), which no registry here serves: blocks,
// lines, elements (words) and symbols, each with its text and box in image pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?, val symbols: List<Symbol>)

    class Symbol(val text: String, val boundingBox: Rect?)
}
