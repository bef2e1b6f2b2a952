/*
 * Replays a recorded macro's touches through the bridge, either on the caller's thread or on a
 * background worker. A generation counter shared by play, stop and the playback loop cancels older
 * playbacks: play calls stop first, then snapshots the counter, and the loop ends once the counter
 * moves. Waits come from recorded timestamps, measured from the first event.
 */
package com.dallatec.agent

import kotlin.math.hypot

import org.json.JSONObject

/**
 * Plays a macro profile's "events" ({"type":"down"|"move"|"up","x":ratio,"y":ratio,"timeMs":ms}) through
 * the bridge: each touch from down to up becomes a tap, or a swipe when it moved.
 */
class MacroPlaybackController {
    /**
     * Bumped by every stop; volatile so that a worker sees the change before its next event.
     */
    @Volatile
    private var generation = 0
    private var worker: Thread? = null

    fun play(profile: JSONObject, bridge: AccessibilityBridge, waitUntilFinished: Boolean, log: (String) -> Unit) {
        stop()
        val playback = generation
        if (waitUntilFinished) {
            playEvents(profile, bridge, playback, log)
        } else {
            worker = Thread {
                // Nothing waits for this thread, so its failure goes to the log.
                try {
                    playEvents(profile, bridge, playback, log)
                } catch (error: Exception) {
                    log("macro.play failed: ${error.message ?: error.javaClass.simpleName}")
                }
            }.apply { start() }
        }
    }

    fun stop() {
        generation++
        worker?.interrupt()
        worker = null
    }

    private fun playEvents(profile: JSONObject, bridge: AccessibilityBridge, playback: Int, log: (String) -> Unit) {
        val events = profile.optJSONArray("events") ?: return
        // The timing baseline is event 0's timeMs even when that event is not a down; if event 0
        // is not an object, the baseline is 0.
        val firstTimeMs = events.optJSONObject(0)?.optLong("timeMs") ?: 0L
        val startedNs = System.nanoTime()
        var touch: MacroTouchState? = null
        var touches = 0
        try {
            for (index in 0 until events.length()) {
                if (generation != playback) {
                    log("macro.play stopped after $touches touches")
                    return
                }
                val event = events.optJSONObject(index) ?: continue
                val x = event.optDouble("x", 0.0)
                val y = event.optDouble("y", 0.0)
                when (event.optString("type")) {
                    "down" -> touch = MacroTouchState(x, y, event.optLong("timeMs"), x, y)
                    "move" -> touch?.apply { lastX = x; lastY = y }
                    "up" -> {
                        // An up with no open down is skipped.
                        val current = touch ?: continue
                        touch = null
                        current.lastX = x
                        current.lastY = y
                        // Waits until the touch's recorded start, counted from the first event.
                        val elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L
                        // Example: the first event is at 1000 ms, this down is at 1500 ms and 200
                        // ms have elapsed, so it sleeps 300 ms; a touch that is already late does
                        // not sleep.
                        val delayMs = current.startTimeMs - firstTimeMs - elapsedMs
                        if (delayMs > 0) {
                            Thread.sleep(delayMs)
                        }
                        // At least 1 ms, so equal or reversed timestamps still yield a gesture.
                        val durationMs = (event.optLong("timeMs") - current.startTimeMs).coerceAtLeast(1L)
                        // Coordinates are ratios, so a move of less than 0.01 of the screen counts
                        // as a tap at the start point.
                        if (hypot(current.lastX - current.startX, current.lastY - current.startY) < 0.01) {
                            bridge.tap(current.startX, current.startY, durationMs)
                        } else {
                            bridge.swipe(current.startX, current.startY, current.lastX, current.lastY, durationMs)
                        }
                        touches++
                    }
                }
            }
            log("macro.play finished $touches touches")
        } catch (_: InterruptedException) {
            log("macro.play stopped after $touches touches")
        }
    }
}
