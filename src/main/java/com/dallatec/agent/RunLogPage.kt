/*
 * Renders one run's status card and event log into a scrollable page, reading the summary and
 * events from the store once per render call.
 */
package com.dallatec.agent

import android.view.View

/**
 * A missing summary shows unknown and no stop button. An event with level warn and nodeId n1
 * renders as [warn] [n1] message, a blank message falls back to the raw JSON, and no events shows
 * the empty-log text.
 */
class RunLogPage(private val ui: AgentUiComponents, private val runLogStore: RunLogStore, private val runId: String, private val onBack: () -> Unit, private val onStopRun: () -> Unit) { fun render(): View { val summary = runLogStore.runSummary(runId); val events = runLogStore.readEvents(runId); return ui.scrollContainer(ui.contentColumn().apply { addView(ui.detailHeader(ui.text(R.string.page_run_log), onBack)); addView(ui.card().apply { addView(ui.statusChip(ui.text(R.string.status_format, summary?.status ?: "unknown"), summary?.status ?: "unknown")); addView(ui.body(ui.text(R.string.run_id_format, runId), 13f)); if (summary?.status == "running") addView(ui.primaryButton(ui.text(R.string.action_stop), onStopRun)) }); addView(ui.card().apply { addView(ui.title(ui.text(R.string.events_title), 16f)); addView(ui.logBlock(events.joinToString("\n") { event -> val node = event.optString("nodeId"); val level = event.optString("level").ifBlank { null }; val message = event.optString("message").ifBlank { event.toString() }; buildString { if (!level.isNullOrBlank()) append("[").append(level).append("] "); if (!node.isNullOrBlank()) append("[").append(node).append("] "); append(message) } }.ifBlank { ui.text(R.string.run_log_empty) })) }) }) } }
