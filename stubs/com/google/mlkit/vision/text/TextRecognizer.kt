// Stand-in for ML Kit's TextRecognizer (com.google.mlkit), which no registry here serves.
// process() writes the bitmap to a temporary PNG and runs Debian's Tesseract on it
// (`tesseract <png> stdout tsv`, packages tesseract-ocr and tesseract-ocr-eng); Tesseract's
// blocks, lines and words become the result's blocks, lines and elements, and each word's box is
// split evenly into one symbol box per character.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File

class TextRecognizer internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<Text> = Task.of { recognize(image.bitmap) }

    override fun close() = Unit

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.absolutePath, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val tsv = process.inputStream.bufferedReader().use { it.readText() }
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed with exit code ${process.exitValue()}")
            return parseTsv(tsv)
        } finally {
            png.delete()
        }
    }

    // TSV columns: level page block par line word left top width height conf text. Level 2 rows
    // are blocks, level 5 rows are words; a line is one (block, par, line) group of words.
    private fun parseTsv(tsv: String): Text {
        val blockBoxes = linkedMapOf<String, Rect>()
        val lineWords = linkedMapOf<String, MutableList<Pair<String, Rect>>>()
        for (row in tsv.lineSequence().drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12) continue
            val box = Rect(cols[6].toInt(), cols[7].toInt(), cols[6].toInt() + cols[8].toInt(), cols[7].toInt() + cols[9].toInt())
            when (cols[0]) {
                "2" -> blockBoxes[cols[2]] = box
                "5" -> if (cols[11].isNotBlank()) {
                    lineWords.getOrPut("${cols[2]} ${cols[3]} ${cols[4]}") { mutableListOf() } += cols[11].trim() to box
                }
            }
        }
        val blocks = blockBoxes.mapNotNull { (blockId, blockBox) ->
            val lines = lineWords.filterKeys { it.substringBefore(' ') == blockId }.values.map { words ->
                val lineBox = Rect(words[0].second).apply { words.forEach { union(it.second) } }
                Text.Line(words.joinToString(" ") { it.first }, lineBox, words.map { (word, wordBox) -> element(word, wordBox) })
            }
            if (lines.isEmpty()) null else Text.TextBlock(lines.joinToString("\n") { it.text }, blockBox, lines)
        }
        return Text(blocks)
    }

    private fun element(word: String, box: Rect): Text.Element {
        val symbols = word.mapIndexed { index, char ->
            val left = box.left + box.width() * index / word.length
            val right = box.left + box.width() * (index + 1) / word.length
            Text.Symbol(char.toString(), Rect(left, box.top, right, box.bottom))
        }
        return Text.Element(word, box, symbols)
    }
}
