package com.dallatec.agent

import android.graphics.Rect

/**
 * The best placement of one template; rect is in frame pixels.
 */
internal data class TemplateMatchCandidate(
    val assetId: String,
    val assetName: String,
    val templatePath: String,
    val score: Double,
    val matched: Boolean,
    val selected: Boolean,
    val rect: Rect,
    val matchMode: String,
)
