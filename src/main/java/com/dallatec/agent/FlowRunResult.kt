/*
 * Result of running a flow: success, the ids of the nodes that ran, error text, outputs, and end
 * or stop flags.
 */
package com.dallatec.agent

import org.json.JSONObject

data class FlowRunResult(
    val success: Boolean,
    val executedNodeIds: List<String>,
    val errorMessage: String = "",
    val flowOutputs: JSONObject = JSONObject(),
    val endAutomationRequested: Boolean = false,
    val stopped: Boolean = false,
)
