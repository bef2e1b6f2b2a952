package com.dallatec.agent

import org.json.JSONObject

interface ScreenCaptureProvider {
    /**
     * Captures the roi (screen ratios) and returns the saved artifact.
     */
    fun capture(roi: JSONObject): JSONObject
}
