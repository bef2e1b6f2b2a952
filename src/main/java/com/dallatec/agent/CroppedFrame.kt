package com.dallatec.agent

import android.graphics.Bitmap

/**
 * A crop of the screen frame and its top-left corner in frame pixels.
 */
internal data class CroppedFrame(
    val bitmap: Bitmap,
    val x: Int,
    val y: Int,
)
