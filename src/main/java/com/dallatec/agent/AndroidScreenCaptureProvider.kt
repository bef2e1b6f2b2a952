/*
 * Supplies full screen frames and saves cropped region captures to app-private storage.
 * captureFrame prefers a frame from ScreenCaptureSessionStore. When none is available, it takes a
 * projection from ScreenCaptureProjectionStore for a single capture, and it fails if neither
 * source is available. capture crops that frame to a ratio-based roi, writes it as a PNG under the
 * app's files directory, and returns the file's path, name and size.
 */
package com.dallatec.agent

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class AndroidScreenCaptureProvider(
    private val context: Context
) : ScreenCaptureProvider, ScreenFrameProvider {
    override fun capture(roi: JSONObject): JSONObject {
        val frame = captureFrame()
        val cropped = cropBitmap(frame, roi)
        return saveArtifact(cropped)
    }

    override fun captureFrame(): Bitmap {
        // A null result here means no frame came from the session store, so a one-shot capture is
        // tried next.
        val sessionCapture = ScreenCaptureSessionStore.captureFrame()
        if (sessionCapture != null) {
            return sessionCapture
        }
        // A null projection ends the call with a permission error.
        val projection = ScreenCaptureProjectionStore.consumeProjectionRequest(context)
            ?: throw IllegalStateException("screen capture permission is not granted")
        return OneShotScreenCapturer(context, projection).captureFrame()
    }

    private fun cropBitmap(bitmap: Bitmap, roi: JSONObject): Bitmap {
        val x = ratioValue(roi, "x", 0.0)
        val y = ratioValue(roi, "y", 0.0)
        val width = ratioValue(roi, "width", 1.0)
        val height = ratioValue(roi, "height", 1.0)
        // Clamping keeps the crop at least 1x1 and inside the bitmap. For example, with x 0.9 and
        // width 0.5 on a 1000-wide frame, the right edge is capped at 1000.
        val left = min(bitmap.width - 1, max(0, (bitmap.width * x).toInt()))
        val top = min(bitmap.height - 1, max(0, (bitmap.height * y).toInt()))
        val right = min(bitmap.width, max(left + 1, ((x + width) * bitmap.width).toInt()))
        val bottom = min(bitmap.height, max(top + 1, ((y + height) * bitmap.height).toInt()))
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    private fun ratioValue(roi: JSONObject, name: String, defaultValue: Double): Double {
        return roi.optDouble(name, defaultValue).coerceIn(0.0, 1.0)
    }

    private fun saveArtifact(bitmap: Bitmap): JSONObject {
        val artifactDir = File(context.filesDir, "automation/artifacts/vision_capture")
        if (!artifactDir.exists() && !artifactDir.mkdirs()) {
            throw IllegalStateException("failed to create artifact directory")
        }
        // The millisecond timestamp names each capture, so a capture within the same millisecond
        // overwrites the earlier file.
        val artifactFile = File(artifactDir, "capture_${System.currentTimeMillis()}.png")
        FileOutputStream(artifactFile).use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw IllegalStateException("failed to encode PNG")
            }
        }
        // sizeBytes is read after use has closed the stream, so it reflects the complete file.
        return JSONObject()
            .put("path", artifactFile.absolutePath)
            .put("fileName", artifactFile.name)
            .put("mimeType", "image/png")
            .put("sizeBytes", artifactFile.length())
    }
}
