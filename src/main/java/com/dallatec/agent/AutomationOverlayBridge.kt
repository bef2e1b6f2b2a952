/*
 * Declares how to show an overlay built from one automation node's JSON output, and how to clear
 * it.
 */
package com.dallatec.agent

import org.json.JSONObject

interface AutomationOverlayBridge {
    fun showNodeOverlay(nodeType: String, nodeId: String, output: JSONObject): Boolean

    fun clearNodeOverlay()
}
