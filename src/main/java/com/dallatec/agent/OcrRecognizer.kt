/*
 * Contract for text recognition from a JSON node, returning JSON; may be interrupted or throw JSON
 * errors.
 */
package com.dallatec.agent

import org.json.JSONException
import org.json.JSONObject

interface OcrRecognizer {
    @Throws(InterruptedException::class, JSONException::class)
    fun recognize(node: JSONObject): JSONObject
}
