package com.dallatec.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The running capture session: one projection mirrored into an ImageReader whose latest frame is
 * kept. A recording points the same virtual display at a MediaRecorder until it stops, because a
 * projection may create only one virtual display; it goes into the phone's shared movies.
 */
object ScreenCaptureSessionStore {
    private const val RECORDING_DIRECTORY = "Movies"
    private var projection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var frameThread: HandlerThread? = null
    private var recorder: MediaRecorder? = null
    private var recording: Recording? = null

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
        // The name carries a millisecond timestamp, and Locale.US keeps its digits ASCII whatever
        // the device locale.
        val fileName = "Recording_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.mp4"
        val target = openRecording(context, fileName)
        try {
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
                if (target.output != null) setOutputFile(target.output.fileDescriptor) else setOutputFile(target.file!!.absolutePath)
                prepare()
            }
            display.setSurface(mediaRecorder.surface)
            mediaRecorder.start()
            recorder = mediaRecorder
            recording = target
        } catch (error: Exception) {
            discardRecording(target)
            throw error
        }
        return deviceFileJson(fileName)
    }

    @Synchronized
    fun stopRecording(): JSONObject {
        val mediaRecorder = recorder ?: throw IllegalStateException("screen recording is not running")
        val target = recording!!
        recorder = null
        recording = null
        try {
            mediaRecorder.stop()
        } catch (error: Exception) {
            discardRecording(target)
            throw error
        } finally {
            mediaRecorder.release()
            // Frames go back to the reader while the session lasts.
            virtualDisplay?.setSurface(imageReader?.surface)
        }
        return deviceFileJson(target.fileName).put("sizeBytes", publishRecording(target))
    }

    /**
     * From Android 10 the video goes through MediaStore, pending while the recorder writes into its
     * descriptor; older versions write to the public movies directory.
     */
    private fun openRecording(context: Context, fileName: String): Recording {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            if (!directory.exists() && !directory.mkdirs()) {
                throw IllegalStateException("failed to create recording directory")
            }
            return Recording(context, fileName, null, null, File(directory, fileName))
        }
        val resolver = context.contentResolver
        val uri = resolver.insertPendingMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileName, "video/mp4", RECORDING_DIRECTORY)
            ?: throw IllegalStateException("failed to create MediaStore video")
        try {
            val output = resolver.openFileDescriptor(uri, "w")
                ?: throw IllegalStateException("failed to open MediaStore video")
            return Recording(context, fileName, uri, output, null)
        } catch (error: Exception) {
            resolver.delete(uri, null, null)
            throw error
        }
    }

    /** Clears the pending flag, or requests a media scan of the public file; returns its size. */
    private fun publishRecording(target: Recording): Long {
        if (target.output == null) {
            val file = target.file!!
            MediaScannerConnection.scanFile(target.context, arrayOf(file.absolutePath), arrayOf("video/mp4"), null)
            return file.length()
        }
        val size = target.output.statSize
        target.output.close()
        target.context.contentResolver.publishPendingMedia(target.uri!!)
        return size
    }

    /** A recording that failed removes its half-written entry or file. */
    private fun discardRecording(target: Recording) {
        runCatching { target.output?.close() }
        target.uri?.let { target.context.contentResolver.delete(it, null, null) }
        target.file?.delete()
    }

    /** The path is built from fixed strings and the file name, as for screenshots. */
    private fun deviceFileJson(fileName: String): JSONObject {
        return JSONObject()
            .put("path", "/sdcard/$RECORDING_DIRECTORY/$fileName")
            .put("displayName", fileName)
            .put("mimeType", "video/mp4")
            .put("directory", RECORDING_DIRECTORY)
    }

    /** Where a recording goes: a MediaStore row and its descriptor from Android 10, a public file before. */
    private class Recording(
        val context: Context,
        val fileName: String,
        val uri: Uri?,
        val output: ParcelFileDescriptor?,
        val file: File?,
    )
}
