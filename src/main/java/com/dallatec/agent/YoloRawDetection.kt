/*
 * Holds one parsed detection as a class id, its score and a bounding rectangle.
 */
package com.dallatec.agent

import android.graphics.Rect

internal data class YoloRawDetection(
    val classId: Int,
    val score: Double,
    val rect: Rect
)
