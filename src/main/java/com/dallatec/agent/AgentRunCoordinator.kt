package com.dallatec.agent

/**
 * Process-wide claim on the single run the app allows at a time.
 */
object AgentRunCoordinator {
    data class ActiveRun(
        val flowBundleId: String,
        val runId: String,
        val kind: String,
    )

    data class StartResult(
        val started: Boolean,
        val activeRun: ActiveRun?,
    )

    private val lock = Any()
    private var activeRun: ActiveRun? = null

    fun currentRun(): ActiveRun? = synchronized(lock) { activeRun }

    // Refused while another run holds the claim; the result then names that run.
    fun tryStart(flowBundleId: String, runId: String, kind: String): StartResult = synchronized(lock) {
        val current = activeRun
        if (current != null) {
            return@synchronized StartResult(started = false, activeRun = current)
        }
        val started = ActiveRun(flowBundleId, runId, kind)
        activeRun = started
        StartResult(started = true, activeRun = started)
    }

    // Only the run holding the claim releases it.
    fun finish(runId: String) = synchronized(lock) {
        if (activeRun?.runId == runId) {
            activeRun = null
        }
    }
}
