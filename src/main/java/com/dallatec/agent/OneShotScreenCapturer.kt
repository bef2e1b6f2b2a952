package com.dallatec.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface

/**
 * Takes one frame with a projection that no session holds, then releases the display, the reader
 * and the projection.
 */
class OneShotScreenCapturer(
    private val context: Context,
    private val projection: MediaProjection
) {
    fun captureFrame(): Bitmap {
        val metrics = screenMetrics(context)
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        // Android 14 refuses a virtual display before a callback is registered; the worker thread
        // has no Looper, so the callback runs on the main one.
        projection.registerCallback(object : MediaProjection.Callback() {}, Handler(Looper.getMainLooper()))
        val display = projection.mirrorScreen("dallatec-one-shot", metrics, reader.surface, null)
        try {
            // The first frame arrives asynchronously; wait at most 3 s for it.
            val deadline = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < deadline) {
                reader.acquireLatestImage()?.use { return it.toBitmap() }
                Thread.sleep(50)
            }
            throw IllegalStateException("screen frame timed out")
        } finally {
            display?.release()
            reader.close()
            projection.stop()
        }
    }
}

@Suppress("DEPRECATION")
internal fun screenMetrics(context: Context): DisplayMetrics {
    val metrics = DisplayMetrics()
    context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
    return metrics
}

/** Mirrors the whole screen into the surface. */
internal fun MediaProjection.mirrorScreen(name: String, metrics: DisplayMetrics, surface: Surface, handler: Handler?): VirtualDisplay? {
    return createVirtualDisplay(
        name,
        metrics.widthPixels,
        metrics.heightPixels,
        metrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        surface,
        null,
        handler
    )
}

/** Copies an RGBA_8888 image; rows may be padded past the image width. */
internal fun Image.toBitmap(): Bitmap {
    val plane = planes[0]
    val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
    padded.copyPixelsFromBuffer(plane.buffer)
    return Bitmap.createBitmap(padded, 0, 0, width, height)
}
