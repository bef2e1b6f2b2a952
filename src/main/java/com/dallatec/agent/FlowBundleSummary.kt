/*
 * Immutable summary of one flow bundle, shown as a row on the flows page.
 */
package com.dallatec.agent

data class FlowBundleSummary(
    val flowBundleId: String,
    val profileName: String,
    val defaultFlowId: String,
    val updatedAtEpochMs: Long,
)
