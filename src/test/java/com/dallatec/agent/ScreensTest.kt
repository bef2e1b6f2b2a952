/*
 * Robolectric UI tests that drive MainActivity through the flows tab, the settings tab, the
 * permissions page, the run log page and the busy dialog. Each test launches the activity, finds
 * TextViews whose text exactly equals a formatted resource string, clicks the last such view and
 * lets the main looper run. Flow bundles and runs go through FlowTestSupport's automation
 * directory, which FlowBundleStore and RunLogStore read. AgentRunCoordinator holds run state
 * shared across tests, so a run it starts must be finished in a finally block.
 */
package com.dallatec.agent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A new RunLogStore is built on each access, over the same automation directory that the
     * activity reads.
     */
    private val runs get() = RunLogStore(FlowTestSupport.automationDir)

    /**
     * Formats a resource string with arguments, as in s(R.string.bundle_format, "demo").
     */
    private fun s(id: Int, vararg args: Any) = FlowTestSupport.app.getString(id, *args)

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Advances the main looper clock by one second, running every task posted or due within it;
     * the run log's re-render on its own depends on this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Only whole-text matches count, so a view that merely contains the text is skipped; for
     * example, the log page's body has to be matched with all its lines joined.
     */
    private fun views(activity: Activity, text: String) =
        FlowTestSupport.textViews(activity.findViewById(android.R.id.content)).filter { it.text.toString() == text }

    private fun has(activity: Activity, text: String) = views(activity, text).isNotEmpty()

    // The tab bar comes after the page, so the last match is the tab when a title shares its text.
    private fun click(activity: Activity, text: String) {
        // last() throws when nothing matches, which fails the test at the click rather than at a
        // later assertion.
        views(activity, text).last().performClick()
        idle()
    }

    /**
     * single() fails unless the store lists exactly one flow, so this assumes the directory held
     * no other bundle.
     */
    private fun saveDemo(): FlowBundleSummary {
        FlowTestSupport.saveBundle("demo", listOf(FlowTestSupport.node("end", "flow.return")))
        return FlowBundleStore(FlowTestSupport.automationDir).listFlows().single()
    }

    @Test
    fun launchListsImportedActiveBundleWithLatestRun() {
        val controller = launch()
        val activity = controller.get()
        // With no bundle stored yet, the flows page shows the waiting message.
        assertTrue(has(activity, s(R.string.empty_waiting_flow_bundle)))
        // Moved into active_bundle, so the store is empty and the next render imports it.
        val saved = FlowTestSupport.saveBundle("demo", listOf(FlowTestSupport.node("end", "flow.return")))
        assertTrue(saved.renameTo(File(FlowTestSupport.automationDir, "active_bundle")))
        // The pause and resume cycle makes the screen render again.
        controller.pause().resume()
        val flow = FlowBundleStore(FlowTestSupport.automationDir).listFlows().single()
        assertEquals("demo", flow.flowBundleId)
        assertTrue(has(activity, flow.profileName))
        assertTrue(has(activity, s(R.string.bundle_format, "demo")))
        assertTrue(has(activity, s(R.string.latest_run_not_run_yet)))
        assertTrue(has(activity, s(R.string.action_run)))
        // The Logs action appears only once the flow has a run.
        assertFalse(has(activity, s(R.string.action_logs)))

        // A finished run with status "success" becomes the latest run line, and the Logs action
        // appears.
        runs.finishRun(runs.createRun(flow).runId, "success")
        controller.pause().resume()
        assertTrue(has(activity, s(R.string.latest_run_format, "success")))
        assertTrue(has(activity, s(R.string.action_logs)))
    }

    @Test
    fun tabBarSwitchesFlowsAndSettings() {
        val activity = launch().get()
        // At launch the Flows tab is the selected one.
        assertTrue(views(activity, s(R.string.tab_flows)).last().isSelected)
        click(activity, s(R.string.tab_settings))
        assertTrue(has(activity, s(R.string.permissions_entry_desc)))
        assertTrue(views(activity, s(R.string.tab_settings)).last().isSelected)
        assertFalse(views(activity, s(R.string.tab_flows)).last().isSelected)
        click(activity, s(R.string.tab_flows))
        assertTrue(has(activity, s(R.string.empty_waiting_flow_bundle)))
    }

    @Test
    fun permissionsOpenFromSettingsAndBothBacksReturnToSettings() {
        val activity = launch().get()
        click(activity, s(R.string.tab_settings))
        click(activity, s(R.string.action_open))
        assertTrue(has(activity, s(R.string.action_open_accessibility_settings)))
        assertTrue(has(activity, s(R.string.status_not_enabled)))
        assertTrue(has(activity, s(R.string.status_not_active)))
        assertTrue(has(activity, s(R.string.action_start_screen_capture)))
        assertFalse(has(activity, s(R.string.status_ready)))

        // The page's own Back button and the system back both return to settings; the absence of
        // action_back afterwards shows the permissions page has closed.
        click(activity, s(R.string.action_back))
        assertTrue(has(activity, s(R.string.permissions_entry_desc)))
        click(activity, s(R.string.action_open))
        activity.onBackPressed()
        idle()
        assertTrue(has(activity, s(R.string.permissions_entry_desc)))
        assertFalse(has(activity, s(R.string.action_back)))
    }

    @Test
    fun runLogOpensFromLogsAndRunIdIntentAndFollowsTheRun() {
        // The run is created before launch and never finished, so it stays "running" and the flows
        // page offers Logs.
        val run = runs.createRun(saveDemo())
        runs.append(run.runId, JSONObject().put("level", "info").put("nodeId", "end").put("message", "hello"))
        val activity = launch().get()
        click(activity, s(R.string.action_logs))
        assertTrue(has(activity, s(R.string.status_format, "running")))
        assertTrue(has(activity, s(R.string.run_id_format, run.runId)))
        // Log lines read "[level] [nodeId] message"; the later entry has no nodeId, so that part
        // is left out, and entries are joined with newlines.
        assertTrue(has(activity, "[info] [end] hello"))
        // While running, the page re-renders by itself.
        runs.append(run.runId, JSONObject().put("level", "warn").put("message", "later"))
        idle()
        assertTrue(has(activity, "[info] [end] hello\n[warn] later"))

        // Stop marks the run "stopped" and removes the Stop action.
        click(activity, s(R.string.action_stop))
        assertTrue(has(activity, s(R.string.status_format, "stopped")))
        assertFalse(has(activity, s(R.string.action_stop)))
        click(activity, s(R.string.action_back))
        assertTrue(has(activity, s(R.string.latest_run_format, "stopped")))

        // A runId extra on the launch intent opens the run log page directly.
        val intent = Intent(FlowTestSupport.app, MainActivity::class.java).putExtra("runId", run.runId)
        assertTrue(has(launch(intent).get(), s(R.string.run_id_format, run.runId)))
    }

    @Test
    fun runWhileAnotherRunIsActiveShowsBusyDialog() {
        saveDemo()
        // Another run takes the coordinator first, so the Run click is refused; finally releases
        // it so that later tests start free.
        assertTrue(AgentRunCoordinator.tryStart("other", "run_other", "flow").started)
        try {
            val activity = launch().get()
            click(activity, s(R.string.action_run))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            assertEquals(s(R.string.active_run_dialog_message), dialog.findViewById<TextView>(android.R.id.message).text.toString())
            // The refused run leaves no run behind, so Logs stays hidden.
            assertFalse(has(activity, s(R.string.action_logs)))
        } finally {
            AgentRunCoordinator.finish("run_other")
        }
    }
}
