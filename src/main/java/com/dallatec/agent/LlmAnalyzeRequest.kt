package com.dallatec.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * textToAnalyze is empty and imageArtifact is set for llm.imageAnalyze; the reverse for
 * llm.textAnalyze.
 */
data class LlmAnalyzeRequest(
    val nodeType: String,
    val instruction: String,
    val textToAnalyze: String,
    val imageArtifact: JSONObject?,
    val outputFields: JSONArray,
)
