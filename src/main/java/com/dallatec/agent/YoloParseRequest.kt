/*
 * Groups a flat float tensor, its shape and parsing settings into one value; the generated equals
 * compares the values array by reference.
 */
package com.dallatec.agent

import android.graphics.Rect

internal data class YoloParseRequest(
    val values: FloatArray,
    val shape: List<Long>,
    val format: YoloOutputFormat,
    val classCount: Int,
    val wantedClassId: Int,
    val minScore: Double,
    val searchRect: Rect,
    val scale: Double,
    val padX: Double,
    val padY: Double
)
