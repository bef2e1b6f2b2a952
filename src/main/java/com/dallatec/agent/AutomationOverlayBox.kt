/*
 * Holds one overlay rectangle's position and size, its label, an optional score and a selection
 * flag.
 */
package com.dallatec.agent

data class AutomationOverlayBox(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val label: String,
    val score: Float?,
    val selected: Boolean,
)
