package com.dallatec.agent

import org.json.JSONArray

/**
 * Drives the device for the flow nodes. Positions are screen ratios from 0 to 1.
 */
interface AccessibilityBridge {
    val isConnected: Boolean

    fun tap(x: Double, y: Double, pressMs: Long): Boolean

    fun swipe(fromX: Double, fromY: Double, toX: Double, toY: Double, durationMs: Long): Boolean

    /**
     * name is "home", "back", "taskList" or "sleep".
     */
    fun globalAction(name: String): Boolean

    fun inputText(text: String): Boolean

    fun appendText(text: String): Boolean

    fun imeEnter(): Boolean

    fun paste(): Boolean

    /**
     * The visible nodes of the active window, each with its text fields, rect and center as screen ratios.
     */
    fun parseUi(): JSONArray
}
