/*
 * Process-wide record of the flow bundle and run being monitored; the volatile fields are visible
 * across threads and only start and clear change them.
 */
package com.dallatec.agent

object MonitorRuntimeState {
    @Volatile
    var activeFlowBundleId: String? = null
        private set

    @Volatile
    var activeRunId: String? = null
        private set

    fun start(flowBundleId: String, runId: String) {
        activeFlowBundleId = flowBundleId
        activeRunId = runId
    }

    fun clear() {
        activeFlowBundleId = null
        activeRunId = null
    }

    fun isMonitoring(flowBundleId: String): Boolean {
        return activeFlowBundleId == flowBundleId
    }
}
