/*
 * Runs on-device text recognition over a region of the current screen frame and returns the
 * recognized texts as JSON, with boxes given as fractions of the whole frame. recognize reads the
 * request params, takes a frame from the provider and crops it to the ratio-based roi. It then
 * blocks on the recognizer's asynchronous task through a latch before converting the results.
 * resultLevel chooses block, line, word or symbol granularity. cropFrame records the crop offset
 * so appendItem can shift each box back into full-frame coordinates before dividing by the frame
 * size. A new recognizer and executor are created on each call and released in a finally block.
 */
package com.dallatec.agent

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class AndroidOcrRecognizer(
    private val frameProvider: ScreenFrameProvider
) : OcrRecognizer {
    override fun recognize(node: JSONObject): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        // A missing roi covers the whole frame, so OCR then runs on the full capture.
        val roi = params.optJSONObject("roi") ?: JSONObject("""{"x":0,"y":0,"width":1,"height":1}""")
        // A missing or blank level becomes textLine, and resultItems also treats any unrecognized
        // value as line level.
        val resultLevel = params.optString("resultLevel", "textLine").ifBlank { "textLine" }
        val fullFrame = frameProvider.captureFrame()
        val croppedFrame = cropFrame(fullFrame, roi)
        // A rotation of 0 tells the recognizer to read the bitmap as it is, without rotating it.
        val image = InputImage.fromBitmap(croppedFrame.bitmap, 0)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // The listeners run on this separate thread, so they can fire while the calling thread is
        // blocked on the latch in awaitTextRecognition.
        val executor = Executors.newSingleThreadExecutor()
        // The finally block closes the recognizer and stops the executor even when recognition
        // times out or fails.
        val visionText = try {
            awaitTextRecognition(recognizer, image, executor)
        } finally {
            recognizer.close()
            executor.shutdown()
        }
        return JSONObject()
            .put("success", true)
            .put("data", JSONObject().put("results", resultItems(visionText, resultLevel, fullFrame, croppedFrame)))
    }

    private fun awaitTextRecognition(
        recognizer: TextRecognizer,
        image: InputImage,
        executor: Executor
    ): Text {
        // Whichever listener fires counts the latch down exactly once. The countDown/await pair
        // also makes the listener's write to result or failure visible to this thread.
        val latch = CountDownLatch(1)
        var result: Text? = null
        var failure: Exception? = null
        recognizer.process(image)
            .addOnSuccessListener(executor) { visionText ->
                result = visionText
                latch.countDown()
            }
            .addOnFailureListener(executor) { error ->
                failure = error
                latch.countDown()
            }
        // await returns false if neither listener fires within 15 seconds, and the pending task is
        // then abandoned.
        if (!latch.await(15, TimeUnit.SECONDS)) {
            throw IllegalStateException("timed out waiting for OCR result")
        }
        failure?.let { throw it }
        // This covers the case where the success listener fired but delivered no value.
        return result ?: throw IllegalStateException("OCR returned no result")
    }

    private fun cropFrame(frame: Bitmap, roi: JSONObject): CroppedFrame {
        val x = ratioValue(roi, "x", 0.0)
        val y = ratioValue(roi, "y", 0.0)
        val width = ratioValue(roi, "width", 1.0)
        val height = ratioValue(roi, "height", 1.0)
        // Ratios are already clamped to 0..1, and these bounds always give a crop of at least 1x1
        // inside the frame. For example, on a 1080-wide frame with x 0.1 and width 0.5, left is
        // 108 and right is 648. With x 1.0, left becomes 1079 and right becomes 1080.
        val left = min(frame.width - 1, max(0, (frame.width * x).toInt()))
        val top = min(frame.height - 1, max(0, (frame.height * y).toInt()))
        val right = min(frame.width, max(left + 1, ((x + width) * frame.width).toInt()))
        val bottom = min(frame.height, max(top + 1, ((y + height) * frame.height).toInt()))
        return CroppedFrame(
            Bitmap.createBitmap(frame, left, top, right - left, bottom - top),
            left,
            top
        )
    }

    private fun resultItems(
        visionText: Text,
        resultLevel: String,
        fullFrame: Bitmap,
        croppedFrame: CroppedFrame
    ): JSONArray {
        val results = JSONArray()
        // Each level walks down the block > line > element > symbol hierarchy to its own depth and
        // emits one item per node.
        when (resultLevel) {
            "block" -> {
                for (block in visionText.textBlocks) {
                    appendItem(results, block.text, block.boundingBox, fullFrame, croppedFrame)
                }
            }
            "word" -> {
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        for (element in line.elements) {
                            appendItem(results, element.text, element.boundingBox, fullFrame, croppedFrame)
                        }
                    }
                }
            }
            "symbol" -> {
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        for (element in line.elements) {
                            for (symbol in element.symbols) {
                                appendItem(results, symbol.text, symbol.boundingBox, fullFrame, croppedFrame)
                            }
                        }
                    }
                }
            }
            else -> {
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        appendItem(results, line.text, line.boundingBox, fullFrame, croppedFrame)
                    }
                }
            }
        }
        return results
    }

    private fun appendItem(
        results: JSONArray,
        text: String,
        boundingBox: Rect?,
        fullFrame: Bitmap,
        croppedFrame: CroppedFrame
    ) {
        // Whitespace-only recognitions are dropped, so the result can hold fewer items than the
        // recognizer returned.
        val normalizedText = text.trim()
        if (normalizedText.isBlank()) {
            return
        }
        // A missing bounding box falls back to the whole cropped area.
        val box = boundingBox ?: Rect(0, 0, croppedFrame.bitmap.width, croppedFrame.bitmap.height)
        // Shift the box from crop coordinates back into full-frame coordinates.
        val absolute = Rect(
            croppedFrame.x + box.left,
            croppedFrame.y + box.top,
            croppedFrame.x + box.right,
            croppedFrame.y + box.bottom
        )
        // As an example, on a 1080-wide frame with a crop offset of 108, a box whose left edge is
        // 20 gives an absolute left of 128, which becomes 128/1080 ≈ 0.119.
        val left = absolute.left.toDouble() / fullFrame.width.toDouble()
        val top = absolute.top.toDouble() / fullFrame.height.toDouble()
        val width = absolute.width().toDouble() / fullFrame.width.toDouble()
        val height = absolute.height().toDouble() / fullFrame.height.toDouble()
        // Each field is clamped on its own. The center is computed from the unclamped values and
        // then clamped separately.
        val rect = JSONObject()
            .put("x", left.coerceIn(0.0, 1.0))
            .put("y", top.coerceIn(0.0, 1.0))
            .put("width", width.coerceIn(0.0, 1.0))
            .put("height", height.coerceIn(0.0, 1.0))
        val center = JSONObject()
            .put("x", (left + width / 2.0).coerceIn(0.0, 1.0))
            .put("y", (top + height / 2.0).coerceIn(0.0, 1.0))
        // Every item gets a fixed score of 1.0, because the recognizer's confidence is not read
        // here.
        results.put(
            JSONObject()
                .put("text", normalizedText)
                .put("score", 1.0)
                .put("rect", rect)
                .put("center", center)
        )
    }

    /**
     * optDouble returns the default when the key is absent or not numeric, and the clamp keeps
     * every ratio within 0..1.
     */
    private fun ratioValue(roi: JSONObject, name: String, defaultValue: Double): Double =
        roi.optDouble(name, defaultValue).coerceIn(0.0, 1.0)
}
