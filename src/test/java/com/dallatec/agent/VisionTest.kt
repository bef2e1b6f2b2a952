/*
 * Robolectric tests for the vision.detect, vision.match and vision.ocr flow nodes. Each test draws
 * a 400x300 frame with screen() and hands it to ScreenCaptureSessionStore. It saves a bundle
 * holding the node plus an output node that publishes the node's data, runs the flow, and checks
 * the reported rectangles as fractions of the screen's width and height. The frame has to be in
 * place before the flow runs, and model, asset and profile files go into the bundle directory that
 * saveBundle returns.
 */
package com.dallatec.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.dallatec.agent.FlowTestSupport.node
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Hands a 400x300 white screen, drawn on by draw, to the capture session as its latest frame.
internal fun screen(draw: Canvas.() -> Unit = {}): Bitmap =
    Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).also {
        // draw runs after the white fill, so whatever it paints lies on top.
        Canvas(it).apply { drawColor(Color.WHITE) }.draw()
        ScreenCaptureSessionStore.onFrame(it)
    }

// A flow.output node publishing node outputs: name to "nodeId:path".
internal fun outputNode(vararg refs: Pair<String, String>): JSONObject {
    val outputs = JSONObject()
    refs.forEach { (name, ref) ->
        val value = JSONObject().put("source", "nodeOutput").put("nodeId", ref.substringBefore(':')).put("path", ref.substringAfter(':'))
        outputs.put(name, JSONObject().put("value", value))
    }
    return node("out", "flow.output").put("params", JSONObject().put("outputs", outputs))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisionTest {
    /**
     * Fills a size-by-size square whose top-left corner is (x, y).
     */
    private fun Canvas.square(color: Int, x: Float, y: Float, size: Float) =
        drawRect(x, y, x + size, y + size, Paint().apply { this.color = color })

    private fun failure(id: String, node: JSONObject): String {
        FlowTestSupport.saveBundle(id, listOf(node))
        // Runs the flow, asserts that it failed and returns its error message.
        return FlowTestSupport.run(id).result.also { assertFalse(it.success) }.errorMessage
    }

    @Test
    fun detectFollowsTheSquareOfTheWantedClass() {
        // The wanted class is "Blue" while the config labels it "blue", and the result reports
        // "blue".
        val dir = FlowTestSupport.saveBundle("detect", listOf(node("d", "vision.detect", """{"modelId":"squares","className":"Blue"}"""), outputNode("best" to "d:data.best")))
        val modelDir = File(dir, "models/squares").apply { mkdirs() }
        File(modelDir, "squares.onnx").writeBytes(javaClass.getResourceAsStream("/vision/squares.onnx")!!.readBytes())
        // id2label maps the model's class indices to label names.
        File(modelDir, "config.json").writeText("""{"id2label":{"0":"red","1":"blue"}}""")
        // The blue square sits at x=40 and then at x=280, with the red one mirrored at 320-x, so
        // the pick has to follow the class and not the position; for x=40 the expected values are
        // x 0.1, y 1/3 and width 0.15.
        for (x in listOf(40f, 280f)) {
            screen { square(Color.RED, 320f - x, 200f, 50f); square(Color.BLUE, x, 100f, 60f) }
            val best = FlowTestSupport.run("detect").result.flowOutputs.getJSONObject("best")
            assertEquals("blue", best.getString("className"))
            val rect = best.getJSONObject("rect")
            assertEquals(x / 400.0, rect.getDouble("x"), 0.01)
            assertEquals(100 / 300.0, rect.getDouble("y"), 0.01)
            assertEquals(60 / 400.0, rect.getDouble("width"), 0.01)
        }

        // A blank modelId fails before loading, while an unknown one fails because models/nope has
        // no config.
        assertEquals("vision.detect model is not selected", failure("blank", node("d", "vision.detect", """{"modelId":" "}""")))
        assertEquals("vision.detect failed: vision.detect model config is missing: nope", failure("nope", node("d", "vision.detect", """{"modelId":"nope"}""")))
    }

    @Test
    fun matchFindsTheTemplateWhereItIsDrawn() {
        // A 40x30 green template with a 20-pixel magenta square at (5, 5).
        val template = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.GREEN); square(Color.MAGENTA, 5f, 5f, 20f) }
        }
        val dir = FlowTestSupport.saveBundle("match", listOf(node("m", "vision.match", """{"assetIds":["btn"]}"""), outputNode("best" to "m:data.best")))
        File(dir, "assets").mkdirs()
        File(dir, "assets/btn.png").outputStream().use { template.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val profile = JSONObject(File(dir, "profile.json").readText())
        // The asset is registered in profile.json under id "btn", and the match reports its name
        // "Button".
        profile.put("assets", org.json.JSONArray().put(JSONObject().put("id", "btn").put("name", "Button").put("path", "assets/btn.png")))
        File(dir, "profile.json").writeText(profile.toString())

        screen { drawBitmap(template, 250f, 120f, null) }
        val best = FlowTestSupport.run("match").result.flowOutputs.getJSONObject("best")
        assertEquals("Button", best.getString("assetName"))
        // The template is drawn at a whole-pixel spot, so the expected fractions are exact:
        // 250/400 = 0.625 and 120/300 = 0.4.
        assertEquals(250 / 400.0, best.getJSONObject("rect").getDouble("x"), 1e-9)
        assertEquals(120 / 300.0, best.getJSONObject("rect").getDouble("y"), 1e-9)

        // A plain green square lacks the magenta pattern, so the run fails with "did not match".
        screen { square(Color.GREEN, 100f, 100f, 40f) }
        assertEquals("vision.match did not match", FlowTestSupport.run("match").result.errorMessage)
    }

    @Test
    fun ocrReadsDrawnWordsInTheRoiAtTheirPlaceOnTheScreen() {
        // The ROI is given in screen fractions; on 400x300 it spans x 80–400 and y 60–240, which
        // encloses the text drawn with baseline 150.
        FlowTestSupport.saveBundle("ocr", listOf(node("o", "vision.ocr", """{"resultLevel":"word","roi":{"x":0.2,"y":0.2,"width":0.8,"height":0.6}}"""), outputNode("words" to "o:data.results")))
        screen { drawText("HELLO WORLD", 120f, 150f, Paint().apply { textSize = 40f; isAntiAlias = true }) }
        val words = FlowTestSupport.run("ocr").result.flowOutputs.getJSONArray("words")
        assertEquals(listOf("HELLO", "WORLD"), List(words.length()) { words.getJSONObject(it).getString("text") })
        val rect = words.getJSONObject(0).getJSONObject("rect")
        // Word rects are reported in full-screen fractions, not relative to the ROI; the y
        // tolerance of 0.04 allows about 12 pixels around the top of the capitals, which sit above
        // baseline 150.
        assertEquals(120 / 400.0, rect.getDouble("x"), 0.02)
        assertEquals(120 / 300.0, rect.getDouble("y"), 0.04)
    }
}
