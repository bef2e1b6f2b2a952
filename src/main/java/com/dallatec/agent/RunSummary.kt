package com.dallatec.agent

/**
 * One run's manifest; finishedAtEpochMs stays 0 while the run is open.
 */
data class RunSummary(
    val runId: String,
    val flowBundleId: String,
    val profileName: String,
    val status: String,
    val startedAtEpochMs: Long,
    val finishedAtEpochMs: Long,
)
