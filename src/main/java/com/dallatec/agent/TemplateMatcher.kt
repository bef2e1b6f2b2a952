package com.dallatec.agent

import org.json.JSONObject

interface TemplateMatcher {
    /**
     * Looks for the node's image assets on the screen and returns a JSON result.
     */
    fun match(node: JSONObject): JSONObject
}
