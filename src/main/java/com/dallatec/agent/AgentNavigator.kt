package com.dallatec.agent

/**
 * The actions pages ask of the host activity; MainActivity implements it.
 */
interface AgentNavigator {
    fun showTab(tab: AgentTab)

    fun showRunLog(runId: String)

    fun showPermissions()

    fun startRun(flowBundleId: String)

    fun stopRun(runId: String)

    fun requestScreenCapture()

    fun stopScreenCapture()

    fun openAccessibilitySettings()
}
