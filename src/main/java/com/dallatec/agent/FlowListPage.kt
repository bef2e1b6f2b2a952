/*
 * Builds the scrollable flows page: it first asks the bundle store to import any active bundle,
 * then lists the stored flows and renders either one card per flow or an empty-state message. Each
 * card looks up that flow's latest run in the run log store to show a status chip and to choose
 * between a Run and a Stop button. Button clicks go to the navigator.
 */
package com.dallatec.agent

import android.view.View

internal class FlowListPage(
    private val ui: AgentUiComponents,
    private val flowStore: FlowBundleStore,
    private val runLogStore: RunLogStore,
    private val navigator: AgentNavigator,
) {
    fun render(): View {
        // The import runs before listing, so a bundle imported here appears in this same render.
        flowStore.importActiveBundleIfPresent()
        val content = ui.contentColumn().apply {
            addView(ui.title(ui.text(R.string.page_flows)))
        }
        val flows = flowStore.listFlows()
        if (flows.isEmpty()) {
            content.addView(ui.body(ui.text(R.string.empty_waiting_flow_bundle)))
        } else {
            flows.forEach { flow ->
                content.addView(flowRow(flow))
            }
        }
        return ui.scrollContainer(content)
    }

    private fun flowRow(flow: FlowBundleSummary): View {
        // The latest run is looked up by bundle id and may be null when the flow has never run.
        val latestRun = runLogStore.latestRunForFlow(flow.flowBundleId)
        return ui.card().apply {
            addView(ui.title(flow.profileName, 17f))
            addView(
                ui.statusChip(
                    latestRunStatusText(latestRun),
                    latestRun?.status ?: "not run yet",
                ),
            )
            addView(ui.body(ui.text(R.string.bundle_format, flow.flowBundleId), 13f))
            addView(actionRow(flow.flowBundleId, latestRun))
        }
    }

    private fun actionRow(flowBundleId: String, latestRun: RunSummary?): View {
        return ui.horizontalRow().apply {
            // Only the exact status "running" gives Stop. Any other status, or no run, gives Run
            // for this bundle id.
            if (latestRun?.status == "running") {
                addView(ui.primaryButton(ui.text(R.string.action_stop)) { navigator.stopRun(latestRun.runId) })
            } else {
                addView(ui.primaryButton(ui.text(R.string.action_run)) { navigator.startRun(flowBundleId) })
            }
            // A Logs button is added only when a latest run exists and its id is not blank.
            latestRun?.runId?.takeIf { it.isNotBlank() }?.let { runId ->
                addView(ui.secondaryButton(ui.text(R.string.action_logs)) { navigator.showRunLog(runId) })
            }
        }
    }

    private fun latestRunStatusText(latestRun: RunSummary?): String {
        if (latestRun == null) {
            return ui.text(R.string.latest_run_not_run_yet)
        }
        return ui.text(R.string.latest_run_format, latestRun.status)
    }
}
