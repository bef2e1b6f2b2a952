package com.dallatec.agent

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * The letterboxed model input and what is needed to map boxes back onto the frame.
 */
internal data class PreparedYoloFrame(
    val image: Bitmap,
    val searchRect: Rect,
    val inputWidth: Int,
    val inputHeight: Int,
    val scale: Double,
    val padX: Double,
    val padY: Double,
)
