/*
 * Declares saving one phone screenshot and returning a JSON result.
 */
package com.dallatec.agent

import org.json.JSONObject

interface PhoneScreenshotSaver {
    fun saveScreenshot(): JSONObject
}
