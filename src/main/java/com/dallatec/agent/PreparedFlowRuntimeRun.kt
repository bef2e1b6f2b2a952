package com.dallatec.agent

/**
 * A resolved bundle plus the run log id its events go to.
 */
data class PreparedFlowRuntimeRun(
    val flowSummary: FlowBundleSummary,
    val runId: String,
)
