/*
 * Robolectric tests that run small flow bundles against a connected AgentAccessibilityService and
 * check what reached the system. Each test first connects the service and makes it see a root node
 * holding an editable, focused text field and a clickable OK button. run then executes the flow on
 * a worker thread while this thread acts as the host: it completes every dispatched gesture and
 * idles the main looper. The assertions read what the Robolectric shadows recorded afterwards:
 * node actions, global actions, gesture strokes, clipboard text, overlay windows and run-log
 * messages. Gestures are indexed in dispatch order, so the expected values follow the order of the
 * flow's nodes.
 */
package com.dallatec.agent

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccessibilityTest {
    private val service = Robolectric.setupService(AgentAccessibilityService::class.java)
    /**
     * Full-screen rect from the service's display metrics; ratio positions in node params are
     * scaled against this size.
     */
    private val screen = screenMetrics(service).let { Rect(0, 0, it.widthPixels, it.heightPixels) }
    private val root = node(Rect(screen))
    /**
     * The field already holds "Hi" and is focused, so text and key inputs land on it; under root
     * it is the second child.
     */
    private val field = node(Rect(0, 0, 100, 40)).apply { text = "Hi"; isEditable = true; isFocused = true }
    /**
     * The button spans 40..120 by 200..240, so its centre is (80, 220), the point the tap test
     * expects.
     */
    private val button = node(Rect(40, 200, 120, 240)).apply { text = "OK"; isClickable = true }

    /**
     * Every node is marked visible to the user and given the bounds the tests later compare
     * against.
     */
    private fun node(bounds: Rect) = AccessibilityNodeInfo.obtain().apply { isVisibleToUser = true; setBoundsInScreen(bounds) }

    // The host's part: the system connects the service and holds the active window's node tree.
    @Before
    fun connect() {
        // Called by reflection because onServiceConnected is protected in AccessibilityService.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(root).addChild(field)
        shadowOf(root).addChild(button)
        // The tree is complete before it becomes the active window's root.
        shadowOf(service).setRootInActiveWindow(root)
    }

    @After
    fun disconnect() = service.onDestroy()

    /**
     * A getter, so each read sees gestures dispatched since the last check.
     */
    private val gestures get() = shadowOf(service).gesturesDispatched

    // Runs the flow as the service's worker does, while the host completes each dispatched gesture.
    private fun run(vararg nodes: Pair<String, String>, bundle: (File) -> Unit = {}): FlowTestSupport.RunOutcome {
        // Nodes are named n0, n1, … by position, so params can refer to an earlier node's output;
        // the bundle callback gets the saved bundle folder to add files such as macros before the
        // run starts.
        bundle(FlowTestSupport.saveBundle("a11y", nodes.mapIndexed { i, (type, params) -> FlowTestSupport.node("n$i", type, params) }))
        var outcome: FlowTestSupport.RunOutcome? = null
        // The flow runs on its own thread so this thread stays free to complete gestures and idle
        // the looper while the flow waits on them.
        val worker = thread { outcome = FlowTestSupport.run("a11y") }
        var completed = 0
        // A 30 s deadline in nanoseconds; the loop ends then even if the worker is still running.
        val deadline = System.nanoTime() + 30_000_000_000L
        // The loop keeps going while the worker lives or any dispatched gesture is still
        // uncompleted, so gestures sent just before the worker ends are still completed.
        while ((worker.isAlive || completed < gestures.size) && System.nanoTime() < deadline) {
            // Each gesture is completed exactly once, in dispatch order; completed counts how many
            // have been handed back.
            while (completed < gestures.size) gestures[completed++].let { it.callback().onCompleted(it.description()) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // If the worker has not finished by the deadline, outcome is still null and the test fails
        // here.
        return checkNotNull(outcome)
    }

    /**
     * The views added through the service's window manager, which is where overlays appear.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    private fun stroke(index: Int) = gestures[index].description().getStroke(0)

    /**
     * Bounds of the first stroke's path; for a tap the path is a single point, so left and top
     * give that point.
     */
    private fun start(index: Int) = RectF().also { stroke(index).path.computeBounds(it, true) }

    @Test
    fun inputKeysAndPasteActOnFocusedField() {
        // input.text sets "hello"; the text key appends "!" to the field's current text "Hi"; the
        // two key codes give an IME Enter on the field and a global Back, as asserted below; the
        // paste node pastes "clip".
        val outcome = run(
            "input.text" to """{"text":"hello"}""",
            "input.key" to """{"text":"!"}""",
            "input.key" to """{"keyCode":16777220}""",
            "input.key" to """{"keyCode":16777216}""",
            "clipboard.paste" to """{"text":"clip"}""",
        )
        assertTrue(outcome.result.errorMessage, outcome.result.success)
        val actions = shadowOf(field).performedActionsWithArgs
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SET_TEXT, AccessibilityNodeInfo.ACTION_SET_TEXT, android.R.id.accessibilityActionImeEnter, AccessibilityNodeInfo.ACTION_PASTE), actions.map { it.first })
        // The second SET_TEXT carries "Hi!" because the recorded first action left the node's text
        // at "Hi".
        assertEquals(listOf("hello", "Hi!"), actions.take(2).map { it.second.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString() })
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        // After the run the clipboard holds the paste node's text.
        assertEquals("clip", AndroidClipboardBridge(FlowTestSupport.app).text)
    }

    @Test
    fun deviceNodesPerformGlobalActions() {
        // The four device nodes give these four global actions, in this order.
        val outcome = run("device.home" to "{}", "device.back" to "{}", "device.taskList" to "{}", "device.sleep" to "{}")
        assertTrue(outcome.result.success)
        assertEquals(listOf(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun pointerGesturesIncludingTapAtFoundItem() {
        // The find value "ok" matches the button's "OK", and the tap takes its position from n0's
        // first item, the button, so the tap lands at (80, 220).
        val outcome = run(
            "ui.find" to """{"selector":{"conditions":[{"field":"text","value":"ok"}]}}""",
            "pointer.tap" to """{"positionFrom":{"nodeId":"n0","path":"data.items.0"}}""",
            "pointer.longPress" to """{"position":{"x":0.5,"y":0.5}}""",
            "pointer.swipe" to """{"from":{"x":0.1,"y":0.9},"to":{"x":0.1,"y":0.1}}""",
            "pointer.drag" to """{"from":{"x":0.2,"y":0.2},"to":{"x":0.8,"y":0.2}}""",
        )
        assertTrue(outcome.result.errorMessage, outcome.result.success)
        // ui.find dispatches no gesture, so only the four pointer nodes count.
        assertEquals(4, gestures.size)
        assertEquals(80f to 220f, start(0).let { it.left to it.top })
        // Stroke durations are 120 ms for the tap, 1000 for the long press, 500 for the swipe and
        // 1000 for the drag.
        assertEquals(listOf(120L, 1_000L, 500L, 1_000L), (0..3).map { stroke(it).duration })
        // The drag goes to x = 0.8, so its path reaches 0.8 × screen width, within 1 px.
        assertEquals(screen.width() * 0.8f, start(3).right, 1f)
    }

    // A node's bounds as the screen ratios that ui.parse and the overlay use.
    private fun ratios(node: AccessibilityNodeInfo) = Rect().also(node::getBoundsInScreen)
        .let { listOf(it.left.toDouble() / screen.width(), it.top.toDouble() / screen.height(), it.width().toDouble() / screen.width(), it.height().toDouble() / screen.height()) }

    @Test
    fun uiParseListsTheTreeAndFindDrawsItsOverlayUntilAFindIsEmpty() {
        // ui.parse lists root, field and button in tree order; ui.find matches only the editable
        // field; flow.output copies ui.parse's items into the run's outputs.
        val outcome = run(
            "ui.parse" to "{}",
            "ui.find" to """{"selector":{"conditions":[{"field":"editable","value":"true"}]}}""",
            "flow.output" to """{"outputs":{"items":{"value":{"source":"nodeOutput","nodeId":"n0","path":"data.items"}}}}""",
        )
        assertTrue(outcome.result.errorMessage, outcome.result.success)
        val items = outcome.result.flowOutputs.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }
        // The root has no text, so its item reports "".
        assertEquals(listOf("", "Hi", "OK"), items.map { it.getString("text") })
        assertEquals(listOf(root, field, button).map(::ratios), items.map { item -> item.getJSONObject("rect").let { r -> listOf("x", "y", "width", "height").map(r::getDouble) } })
        // Only one overlay window remains, and it belongs to the last ui.find, n1.
        val overlay = overlays().single() as AgentAccessibilityService.OverlayView
        val payload = overlay.payload!!
        assertEquals("ui.find" to "n1", payload.nodeType to payload.nodeId)
        val box = payload.boxes.single()
        assertEquals("Hi", box.label)
        assertEquals(ratios(field).map(Double::toFloat), listOf(box.x, box.y, box.width, box.height))
        val drawn = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
        // Pixel (100, 20) lies on the right edge of the field's box (bounds 0..100 by 0..40),
        // drawn in yellow.
        assertEquals(Color.YELLOW, drawn.getPixel(100, 20))
        // A later find that matches nothing leaves no overlay window.
        run("ui.find" to """{"selector":{"conditions":[{"field":"text","value":"missing"}]}}""")
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun macroPlaysWaitingAndInBackgroundUntilStopped() {
        // One touch is down, move and up on y = 0.5 over 80 ms, lifting at toX.
        fun touch(x: Double, t: Long, toX: Double = x) =
            """{"type":"down","x":$x,"y":0.5,"timeMs":$t},{"type":"move","x":0.5,"y":0.5,"timeMs":${t + 10}},{"type":"up","x":$toX,"y":0.5,"timeMs":${t + 80}}"""
        // m1 plays to its end before the next node; m2 plays in the background during a 1 s wait
        // until macro.stop halts it.
        val outcome = run(
            "macro.play" to """{"profileId":"m1"}""",
            "macro.play" to """{"profileId":"m2","waitUntilFinished":false}""",
            "flow.wait" to """{"durationMs":1000}""",
            "macro.stop" to "{}",
        ) { dir ->
            val macros = File(dir, "assets/macros").apply { mkdirs() }
            // m1 has two touches; the second moves from x 0.1 to 0.9.
            File(macros, "m1.json").writeText("""{"id":"m1","events":[${touch(0.5, 0)},${touch(0.1, 100, 0.9)}]}""")
            // m2's second touch is 60 s in, so the stop comes before it plays.
            File(macros, "m2.json").writeText("""{"id":"m2","events":[${touch(0.5, 0)},${touch(0.5, 60_000)}]}""")
        }
        assertTrue(outcome.result.errorMessage, outcome.result.success)
        // Three 80 ms gestures: m1's two touches and m2's first.
        assertEquals(listOf(80L, 80L, 80L), (0..2).map { stroke(it).duration })
        // Gesture 1 is m1's second touch, whose path reaches 0.9 of the width.
        assertEquals(screen.width() * 0.9f, start(1).right, 1f)
        val log = { RunLogStore(FlowTestSupport.automationDir).readEvents(outcome.summary.runId).map { it.optString("message") } }
        val deadline = System.nanoTime() + 5_000_000_000L
        // The background macro logs its stop on its own schedule, so the log is polled for up to 5
        // s.
        while ("macro.play stopped after 1 touches" !in log() && System.nanoTime() < deadline) Thread.sleep(10)
        assertTrue("macro.play finished 2 touches" in log() && "macro.play stopped after 1 touches" in log())
        // m2's second touch was never dispatched.
        assertEquals(3, gestures.size)
    }

    @Test
    fun nothingWorksWithoutTheService() {
        // Unbinding the service leaves text input with no service to act through.
        service.onUnbind(Intent())
        val outcome = run("input.text" to """{"text":"x"}""")
        assertEquals("input.text accessibility service is unavailable", outcome.result.errorMessage)
    }
}
