package com.dallatec.agent

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * The agent's accessibility service: while connected it is the flows' AccessibilityBridge and overlay.
 */
class AgentAccessibilityService : AccessibilityService(), AccessibilityBridge, AutomationOverlayBridge {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var overlayView: OverlayView? = null

    override val isConnected: Boolean
        get() = instance === this

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun disconnect() {
        if (instance === this) {
            instance = null
        }
        clearNodeOverlay()
    }

    override fun tap(x: Double, y: Double, pressMs: Long): Boolean {
        val (width, height) = screenSize()
        val path = Path().apply { moveTo((x * width).toFloat(), (y * height).toFloat()) }
        return dispatch(path, pressMs)
    }

    override fun swipe(fromX: Double, fromY: Double, toX: Double, toY: Double, durationMs: Long): Boolean {
        val (width, height) = screenSize()
        val path = Path().apply {
            moveTo((fromX * width).toFloat(), (fromY * height).toFloat())
            lineTo((toX * width).toFloat(), (toY * height).toFloat())
        }
        return dispatch(path, durationMs)
    }

    // Dispatches one stroke and waits for the system's result callback.
    private fun dispatch(path: Path, durationMs: Long): Boolean {
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, durationMs))
            .build()
        val done = CountDownLatch(1)
        var completed = false
        val callback = object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) {
                completed = true
                done.countDown()
            }

            override fun onCancelled(gestureDescription: GestureDescription?) {
                done.countDown()
            }
        }
        if (!dispatchGesture(gesture, callback, null)) {
            return false
        }
        return done.await(durationMs + 5_000L, TimeUnit.MILLISECONDS) && completed
    }

    private fun screenSize(): Pair<Int, Int> = screenSize(this)

    override fun globalAction(name: String): Boolean {
        val action = when (name) {
            "home" -> GLOBAL_ACTION_HOME
            "back" -> GLOBAL_ACTION_BACK
            "taskList" -> GLOBAL_ACTION_RECENTS
            "sleep" -> GLOBAL_ACTION_LOCK_SCREEN
            else -> return false
        }
        return performGlobalAction(action)
    }

    override fun inputText(text: String): Boolean {
        return setText(focusedInput() ?: return false, text)
    }

    override fun appendText(text: String): Boolean {
        val node = focusedInput() ?: return false
        val current = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        return setText(node, current + text)
    }

    private fun setText(node: AccessibilityNodeInfo, text: String): Boolean {
        val arguments = Bundle()
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
    }

    override fun imeEnter(): Boolean {
        val node = focusedInput() ?: return false
        // The IME action exists from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false
        }
        return node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
    }

    override fun paste(): Boolean {
        val node = focusedInput() ?: return false
        return node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
    }

    // The focused editable node of the active window, found by walking its tree.
    private fun focusedInput(): AccessibilityNodeInfo? {
        return allNodes(rootInActiveWindow ?: return null).firstOrNull { it.isFocused && it.isEditable }
    }

    private fun allNodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val nodes = mutableListOf(root)
        var index = 0
        while (index < nodes.size) {
            val node = nodes[index++]
            for (child in 0 until node.childCount) {
                node.getChild(child)?.let { nodes.add(it) }
            }
        }
        return nodes
    }

    override fun parseUi(): JSONArray {
        val items = JSONArray()
        val root = rootInActiveWindow ?: return items
        val (width, height) = screenSize()
        val bounds = Rect()
        for (node in allNodes(root)) {
            if (!node.isVisibleToUser) {
                continue
            }
            node.getBoundsInScreen(bounds)
            val x = bounds.left.toDouble() / width
            val y = bounds.top.toDouble() / height
            val w = bounds.width().toDouble() / width
            val h = bounds.height().toDouble() / height
            items.put(
                JSONObject()
                    .put("text", node.text?.toString().orEmpty())
                    .put("contentDescription", node.contentDescription?.toString().orEmpty())
                    .put("resourceId", node.viewIdResourceName.orEmpty())
                    .put("className", node.className?.toString().orEmpty())
                    .put("packageName", node.packageName?.toString().orEmpty())
                    .put("clickable", node.isClickable)
                    .put("editable", node.isEditable)
                    .put("focused", node.isFocused)
                    .put("checked", node.isChecked)
                    .put("enabled", node.isEnabled)
                    .put("rect", JSONObject().put("x", x).put("y", y).put("width", w).put("height", h))
                    .put("center", JSONObject().put("x", x + w / 2.0).put("y", y + h / 2.0))
            )
        }
        return items
    }

    override fun showNodeOverlay(nodeType: String, nodeId: String, output: JSONObject): Boolean {
        if (!isConnected) {
            return false
        }
        val data = output.optJSONObject("data") ?: JSONObject()
        // ui.*, vision.detect and vision.match list "items"; vision.ocr lists "results".
        val found = data.optJSONArray("items") ?: data.optJSONArray("results") ?: JSONArray()
        val boxes = (0 until found.length()).mapNotNull { index ->
            val item = found.optJSONObject(index) ?: return@mapNotNull null
            val rect = item.optJSONObject("rect") ?: return@mapNotNull null
            AutomationOverlayBox(
                x = rect.optDouble("x").toFloat(),
                y = rect.optDouble("y").toFloat(),
                width = rect.optDouble("width").toFloat(),
                height = rect.optDouble("height").toFloat(),
                label = listOf("text", "className", "assetName", "contentDescription", "resourceId")
                    .map { item.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty(),
                score = if (item.has("score")) item.optDouble("score").toFloat() else null,
                selected = item.optBoolean("selected", false),
            )
        }
        if (boxes.isEmpty()) {
            clearNodeOverlay()
            return true
        }
        val payload = AutomationOverlayPayload(nodeType, nodeId, boxes)
        mainHandler.post {
            val view = overlayView ?: OverlayView(this).also { view ->
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT,
                )
                getSystemService(WindowManager::class.java).addView(view, params)
                overlayView = view
            }
            view.payload = payload
            view.invalidate()
        }
        return true
    }

    override fun clearNodeOverlay() {
        mainHandler.post {
            val view = overlayView ?: return@post
            overlayView = null
            getSystemService(WindowManager::class.java).removeView(view)
        }
    }

    // Draws the payload's boxes, given as screen ratios, with their labels.
    internal class OverlayView(context: Context) : View(context) {
        var payload: AutomationOverlayPayload? = null
        private val boxPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        private val textPaint = Paint().apply {
            textSize = 28f
            color = Color.WHITE
        }

        override fun onDraw(canvas: Canvas) {
            // Boxes are screen ratios, so they are drawn against the screen, shifted by the view's place on it.
            val (screenWidth, screenHeight) = screenSize(context)
            val origin = IntArray(2).also { getLocationOnScreen(it) }
            for (box in payload?.boxes.orEmpty()) {
                boxPaint.color = if (box.selected) Color.GREEN else Color.YELLOW
                val left = box.x * screenWidth - origin[0]
                val top = box.y * screenHeight - origin[1]
                canvas.drawRect(left, top, left + box.width * screenWidth, top + box.height * screenHeight, boxPaint)
                val score = box.score?.let { " %.2f".format(it) }.orEmpty()
                canvas.drawText(box.label + score, left, top - 6f, textPaint)
            }
        }
    }

    companion object {
        @Volatile
        var instance: AgentAccessibilityService? = null

        private fun screenSize(context: Context): Pair<Int, Int> {
            val metrics = screenMetrics(context)
            return Pair(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
