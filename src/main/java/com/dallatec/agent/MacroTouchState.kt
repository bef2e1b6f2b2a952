/*
 * Immutable start point and start time of a touch, plus its latest position, which can be updated.
 */
package com.dallatec.agent

internal data class MacroTouchState(
    val startX: Double,
    val startY: Double,
    val startTimeMs: Long,
    var lastX: Double,
    var lastY: Double
)
