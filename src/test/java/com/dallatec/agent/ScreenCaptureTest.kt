/*
 * Exercises screen capture on Robolectric: the permissions page asking for consent and starting
 * and stopping the capture session service, vision.capture cropping a region of the screen, and
 * the screenshot and recording nodes saving into MediaStore. consent builds the result intent the
 * system returns, runStartedService creates and starts the service the app asked for, and label
 * finds a TextView by its string resource. ScreenCaptureSessionStore is shared state, so
 * stopSession stops it after each test. MediaProvider is registered under the media authority in
 * the recording test so the recorder has real files to write.
 */
package com.dallatec.agent

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.dallatec.agent.FlowTestSupport.node
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenCaptureTest {
    private val app = FlowTestSupport.app

    // The system's consent result: MediaProjectionManager turns its token into the projection.
    private fun consent() = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })

    // The system's part: creates the service the app started and hands it the intent.
    private fun runStartedService(intent: Intent? = shadowOf(app).nextStartedService) =
        Robolectric.buildService(ScreenCaptureSessionService::class.java, intent).create().startCommand(0, 1)

    /**
     * Matches on the displayed text, so it returns null when the page does not show that string.
     */
    private fun label(activity: Activity, id: Int) = FlowTestSupport.textViews(activity.window.decorView).firstOrNull { it.text.toString() == activity.getString(id) }

    @After
    fun stopSession() = ScreenCaptureSessionStore.stop()

    @Test
    fun permissionsPageStartsAndStopsCapture() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.showPermissions()
        // Each call clicks Start and returns the intent the activity launched for a result.
        val ask = {
            label(activity, R.string.action_start_screen_capture)!!.performClick()
            shadowOf(activity).nextStartedActivityForResult.intent
        }
        // A cancelled consent must start no service and leave the status at not active.
        shadowOf(activity).receiveResult(ask(), Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(label(activity, R.string.status_not_active) != null)

        // An OK result with a token should start the service; running it and idling the looper for
        // 700 ms lets the page show active.
        shadowOf(activity).receiveResult(ask(), Activity.RESULT_OK, consent())
        runStartedService()
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS)
        assertTrue(label(activity, R.string.status_active) != null)
        // With the accessibility service connected as well, the page says both are on.
        val accessibility = Robolectric.setupService(AgentAccessibilityService::class.java)
        // onServiceConnected is protected on AccessibilityService, so it is invoked through
        // reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(accessibility, "onServiceConnected")
        controller.pause().resume()
        assertTrue(label(activity, R.string.status_enabled) != null && label(activity, R.string.status_ready) != null)
        accessibility.onDestroy()

        // After Stop is clicked, the service it started is run so that the session ends before the
        // page is resumed and checked.
        label(activity, R.string.action_stop_screen_capture)!!.performClick()
        runStartedService()
        controller.pause().resume()
        assertFalse(ScreenCaptureSessionStore.isActive)
        assertTrue(label(activity, R.string.status_not_active) != null)
    }

    @Test
    fun visionCaptureSavesTheRoiOfTheScreen() {
        // Red fills x 200 to 400 and y 0 to 150. On the 400x300 screen the other checks expect,
        // the ROI x 0.5, width 0.5, height 0.5 maps to exactly that area, so the 200x150 crop is
        // red at both corners.
        screen { drawRect(200f, 0f, 400f, 150f, Paint().apply { color = Color.RED }) }
        FlowTestSupport.saveBundle("cap", listOf(node("c", "vision.capture", """{"roi":{"x":0.5,"y":0,"width":0.5,"height":0.5}}"""), outputNode("a" to "c:data.artifact")))
        val artifact = FlowTestSupport.run("cap").result.flowOutputs.getJSONObject("a")
        val bytes = File(artifact.getString("path")).readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(200, 150, Color.RED, Color.RED), listOf(png.width, png.height, png.getPixel(0, 0), png.getPixel(199, 149)))
    }

    @Test
    fun screenshotToPhoneStoresAPngThroughMediaStore() {
        screen()
        // The phone's media provider: the image row it creates takes the PNG into this stream.
        val resolver = shadowOf(app.contentResolver)
        val png = ByteArrayOutputStream()
        // The shadow resolver hands this stream to writes on row 1 of the images collection, the
        // URI the single insert is expected to return.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png)
        FlowTestSupport.saveBundle("shot", listOf(node("s", "device.screenshotToPhone"), outputNode("f" to "s:data.deviceFile")))
        val file = FlowTestSupport.run("shot").result.flowOutputs.getJSONObject("f")
        // The inserted row must carry the display name the node reports and the
        // Pictures/Screenshots path, and a later update must clear IS_PENDING to 0.
        val values = resolver.insertStatements.last().contentValues
        assertEquals(file.getString("displayName"), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/Screenshots", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The stream must hold a PNG as wide as the screen, 400 pixels.
        assertEquals(400, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).width)
    }

    // The phone's media provider: each video row it creates is a file that the recorder writes
    // through the row's descriptor; the bytes it adds stand for the frames that Robolectric's
    // MediaRecorder never encodes.
    class MediaProvider : ContentProvider() {
        /**
         * Maps each row URI to its own temp file, one per insert.
         */
        val files = mutableMapOf<Uri, File>()
        override fun onCreate() = true
        /**
         * Row ids are the map size plus one, so the first insert on the video collection returns
         * that URI with 1 appended.
         */
        override fun insert(uri: Uri, values: ContentValues?) = Uri.withAppendedPath(uri, "${files.size + 1}").also { files[it] = File.createTempFile("video", ".mp4") }
        override fun openFile(uri: Uri, mode: String) =
            ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode)).also { files.getValue(uri).appendBytes(ByteArray(1234)) }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        /**
         * Returns 1 only when the row existed and was removed.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (files.remove(uri) != null) 1 else 0
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun recordingGoesIntoThePhonesMoviesThroughMediaStore() {
        val nodes = listOf(node("a", "device.startRecordingToPhone"), node("b", "device.stopRecordingToPhone"), outputNode("a" to "a:data.deviceFile", "b" to "b:data.deviceFile"))
        FlowTestSupport.saveBundle("rec", nodes)
        // With no capture session active, the start node fails with this message.
        assertEquals("screen recording start failed: screen capture is not active", FlowTestSupport.run("rec").result.errorMessage)

        // Registers MediaProvider under the MediaStore authority, so the recorder's insert and
        // open land in its temp files.
        val media = Robolectric.buildContentProvider(MediaProvider::class.java).create(MediaStore.AUTHORITY).get()
        ScreenCaptureProjectionStore.updateProjection(Activity.RESULT_OK, consent())
        // Stores the consent and runs the service with its start action, making capture active
        // before the second run.
        runStartedService(Intent(app, ScreenCaptureSessionService::class.java).setAction("com.dallatec.agent.START_SCREEN_CAPTURE"))
        val outputs = FlowTestSupport.run("rec").result.flowOutputs
        val (started, stopped) = outputs.getJSONObject("a") to outputs.getJSONObject("b")
        val resolver = shadowOf(app.contentResolver)
        // Exactly one row is inserted, into the video collection, as video/mp4 under Movies with
        // IS_PENDING 1 and the display name the start node reports.
        val row = resolver.insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.uri)
        val values = row.contentValues
        assertEquals(listOf(started.getString("displayName"), "video/mp4", "Movies", "1"),
            listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING).map { values.getAsString(it) })
        assertEquals("/sdcard/Movies/${started.getString("displayName")}", started.getString("path"))
        // Start and stop report the same /sdcard/Movies path.
        assertEquals(started.getString("path"), stopped.getString("path"))
        val published = resolver.updateStatements.single()
        // The single update publishes the provider's only row by setting IS_PENDING to 0.
        assertEquals(media.files.keys.single() to 0, published.uri to published.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(1234L, stopped.getLong("sizeBytes"))
    }
}
