package com.dallatec.agent

import org.json.JSONObject

interface LlmAnalyzer {
    /**
     * Sends the request to the configured provider and returns a JSON result.
     */
    fun analyze(request: LlmAnalyzeRequest): JSONObject
}
