/*
 * Abstracts screen capture: one call returns the current screen frame as a Bitmap.
 */
package com.dallatec.agent

import android.graphics.Bitmap

interface ScreenFrameProvider {
    fun captureFrame(): Bitmap
}
