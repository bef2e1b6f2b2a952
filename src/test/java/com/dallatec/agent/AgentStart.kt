/*
 * Starts the app under Robolectric and walks through its screens instead of checking anything.
 * Looper mode is PAUSED, so main-thread work runs only when this class idles the looper, which it
 * does before each capture and while a run is in progress. After launch and after each press, show
 * lays out whatever is on top at 1080 px wide and numbers its capture with the screen counter.
 * Each press is followed by runStartedServices, so the next capture shows the state after any run
 * that the press started.
 */
package com.dallatec.agent

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The start: runs the app in Robolectric as a user does (see README). It lays a bundle folder into
 * files/automation/active_bundle, launches the launcher activity, presses the labels given in
 * -Dstart.press (comma separated), writes each screen to target/start/ and prints its text.
 * Robolectric is the host here, so this also does the system's part of starting the app's services.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AgentStart {
    /**
     * Numbers the captures; the first is screen_1.png.
     */
    private var screen = 0

    @Test
    fun start() {
        val app = FlowTestSupport.app
        // A blank property counts as unset.
        val bundle = File(System.getProperty("start.bundle")?.ifBlank { null } ?: "example/bundle")
        // Files from the source replace same-named files in active_bundle; other files already
        // there stay.
        bundle.copyRecursively(File(FlowTestSupport.automationDir, "active_bundle"), overwrite = true)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        show(activity)
        System.getProperty("start.press").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { label ->
            val target = visibleViews(activity.window.decorView).lastOrNull { (it as? TextView)?.text?.toString() == label }
                ?: error("no button labelled \"$label\" on this screen")
            println("> press $label")
            target.performClick()
            runStartedServices()
            show(activity)
        }
    }

    // The system's part: creates and starts each service the app asked for, then waits for a run to end.
    private fun runStartedServices() {
        val shadowApp = shadowOf(FlowTestSupport.app)
        while (true) {
            // Drains the queue of service start requests; each intent is taken once.
            val intent = shadowApp.nextStartedService ?: break
            val serviceClass = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // The service is created and started with flags 0 and start id 1.
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1)
        }
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 s while a run is claimed, idling the main looper so that
        // work posted by the run proceeds.
        while (AgentRunCoordinator.currentRun() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        // One more second of main-looper time lets the screens catch up with the run's end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    private fun show(activity: Activity) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A showing dialog is captured instead of the activity.
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        // The width is fixed at 1080 and the height is capped at 1920.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST),
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        // createBitmap rejects zero sizes, so an empty layout still yields a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.measuredWidth.coerceAtLeast(1), root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/screen_${++screen}.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen $screen ($file)")
        visibleViews(root).mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }.forEach { println("  $it") }
    }

    private fun visibleViews(view: View): List<View> {
        // A view that is not visible hides its whole subtree.
        if (view.visibility != View.VISIBLE) return emptyList()
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleViews(group.getChildAt(it)) } }
        return listOf(view) + children.orEmpty()
    }
}
