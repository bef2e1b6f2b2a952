package com.dallatec.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.io.File
import org.json.JSONObject

/**
 * The running capture session: one projection mirrored into an ImageReader whose latest frame is
 * kept. A recording points the same virtual display at a MediaRecorder until it stops, because a
 * projection may create only one virtual display.
 */
object ScreenCaptureSessionStore {
    private var projection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var frameThread: HandlerThread? = null
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null

    @Volatile
    private var latestFrame: Bitmap? = null

    val isActive: Boolean
        get() = virtualDisplay != null

    fun captureFrame(): Bitmap? = latestFrame

    @Synchronized
    fun start(context: Context, projection: MediaProjection, onStopped: () -> Unit) {
        stop()
        val metrics = screenMetrics(context)
        val thread = HandlerThread("ScreenCaptureFrames").apply { start() }
        val handler = Handler(thread.looper)
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ source ->
            source.acquireLatestImage()?.use { onFrame(it.toBitmap()) }
        }, handler)
        // The system ends the projection when the user revokes it; the session ends with it.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stop()
                onStopped()
            }
        }, handler)
        this.projection = projection
        frameThread = thread
        imageReader = reader
        virtualDisplay = projection.mirrorScreen("dallatec-capture", metrics, reader.surface, handler)
    }

    /** Where the virtual display's frames arrive. */
    internal fun onFrame(bitmap: Bitmap) {
        latestFrame = bitmap
    }

    @Synchronized
    fun stop() {
        // A recording that fails to finish must not keep the session alive.
        if (recorder != null) {
            runCatching { stopRecording() }
        }
        val current = projection
        projection = null
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        frameThread?.quitSafely()
        frameThread = null
        latestFrame = null
        current?.stop()
    }

    @Synchronized
    fun startRecording(context: Context): JSONObject {
        val display = virtualDisplay ?: throw IllegalStateException("screen capture is not active")
        if (recorder != null) {
            throw IllegalStateException("screen recording is already running")
        }
        val directory = File(context.filesDir, "automation/artifacts/recordings")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("failed to create recording directory")
        }
        val file = File(directory, "recording_${System.currentTimeMillis()}.mp4")
        val metrics = screenMetrics(context)
        @Suppress("DEPRECATION")
        val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // Encoders want even sizes.
        val mediaRecorder = created.apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(metrics.widthPixels / 2 * 2, metrics.heightPixels / 2 * 2)
            setVideoFrameRate(30)
            setVideoEncodingBitRate(6_000_000)
            setOutputFile(file.absolutePath)
            prepare()
        }
        display.setSurface(mediaRecorder.surface)
        mediaRecorder.start()
        recorder = mediaRecorder
        recordingFile = file
        return fileJson(file)
    }

    @Synchronized
    fun stopRecording(): JSONObject {
        val mediaRecorder = recorder ?: throw IllegalStateException("screen recording is not running")
        val file = recordingFile!!
        recorder = null
        recordingFile = null
        try {
            mediaRecorder.stop()
        } finally {
            mediaRecorder.release()
            // Frames go back to the reader while the session lasts.
            virtualDisplay?.setSurface(imageReader?.surface)
        }
        return fileJson(file).put("sizeBytes", file.length())
    }

    private fun fileJson(file: File): JSONObject {
        return JSONObject()
            .put("path", file.absolutePath)
            .put("fileName", file.name)
            .put("mimeType", "video/mp4")
    }
}
