/*
 * Contract for running detection described by a JSON node and returning a JSON result; may throw
 * ONNX Runtime, I/O, interruption or JSON errors.
 */
package com.dallatec.agent

import ai.onnxruntime.OrtException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface ObjectDetector {
    @Throws(OrtException::class, IOException::class, InterruptedException::class, JSONException::class)
    fun detect(node: JSONObject): JSONObject
}
