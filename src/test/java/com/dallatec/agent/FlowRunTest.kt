/*
 * Drives flows through the real UI and runtime service, then checks the rules of FlowRunner,
 * RunLogStore and FlowBundleStore directly. A UI run goes in a fixed order: launch the activity,
 * pressRun clicks Run on the bundle's row and returns the run id the click created, startedService
 * hands the intent the click queued to a new FlowRuntimeService, and awaitEnd polls
 * AgentRunCoordinator until the claim clears, then reads the status and the joined log messages.
 * The direct tests build profiles with FlowTestSupport and call FlowRunner with a no-op log and a
 * stop predicate.
 */
package com.dallatec.agent

import android.app.Activity
import android.os.Looper
import android.view.View
import com.dallatec.agent.FlowTestSupport.node
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 1-3 as a user runs them, Run on the Flows tab and Stop on the run log; then the rules the runs rest on. */
@RunWith(RobolectricTestRunner::class)
class FlowRunTest {
    private val app get() = FlowTestSupport.app
    /**
     * Builds a new store on every access, all over the same automation folder.
     */
    private val runLog get() = RunLogStore(FlowTestSupport.automationDir)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun labelled(root: View, label: String) = FlowTestSupport.textViews(root).filter { it.text.toString() == label }

    private fun press(activity: Activity, label: Int) {
        labelled(activity.window.decorView, app.getString(label)).single().performClick()
        // One second of main-looper time lets the click's effects run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    // Presses Run on the flow's row of the Flows tab; the app opens the new run's log.
    private fun pressRun(activity: Activity, flowBundleId: String): String {
        // The row is the parent of the bundle's label, so only that flow's Run button is pressed.
        val row = labelled(activity.window.decorView, app.getString(R.string.bundle_format, flowBundleId)).single().parent as View
        labelled(row, app.getString(R.string.action_run)).single().performClick()
        // The click created the run, so the flow's latest run is this one; the test fails here if
        // none was made.
        return runLog.latestRunForFlow(flowBundleId)!!.runId
    }

    // The system's part: creates the service that the app started and hands it the intent.
    private fun startedService(): ServiceController<FlowRuntimeService> {
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "the app started no service" }
        return Robolectric.buildService(FlowRuntimeService::class.java, intent).create().startCommand(0, 1)
    }

    // Waits until the worker releases the run's claim, its last step.
    private fun awaitEnd(runId: String): Pair<String, String> {
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s; once that has passed, it reads the status whatever state the run
        // is in.
        while (AgentRunCoordinator.currentRun() != null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return runLog.runSummary(runId)!!.status to runLog.readEvents(runId).joinToString("\n") { it.optString("message") }
    }

    @Test
    fun runRunsTheFlowToSuccessInForeground() {
        FlowTestSupport.saveBundle("ok", listOf(node("t", "data.text", """{"input":{"source":"literal","value":"hi"}}""")))
        val activity = launch()
        val runId = pressRun(activity, "ok")
        val service = shadowOf(startedService().get())
        val (status, log) = awaitEnd(runId)
        assertEquals("success", status)
        assertTrue(log, log.contains("run success=true nodes=t"))
        // Tapping the foreground notification opens MainActivity on this run's log.
        val tap = shadowOf(service.lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to runId, tap.component!!.className to tap.getStringExtra("runId"))
        assertTrue(service.isStoppedBySelf)
        assertNull(AgentRunCoordinator.currentRun())
        // The run's log page follows the run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The log page shows the final status exactly once.
        assertEquals(1, labelled(activity.window.decorView, app.getString(R.string.status_format, "success")).size)
    }

    @Test
    fun failingMissingAndMalformedFlowsEndFailed() {
        // These three bundles fail differently: an unknown node type, a bundle deleted before the
        // service starts, and a profile.json cut off after "{".
        FlowTestSupport.saveBundle("bad", listOf(node("x", "nope.node")))
        val gone = FlowTestSupport.saveBundle("gone", listOf(node("t", "flow.wait")))
        val malformed = FlowTestSupport.saveBundle("broken", listOf(node("t", "flow.wait")))
        File(malformed, "profile.json").writeText("{")
        // The expected message fragment for each bundle, e.g. "End of input" from parsing the
        // cut-off profile.
        for ((id, message) in listOf("bad" to "Unsupported node type: nope.node", "gone" to "active flow missing", "broken" to "End of input")) {
            val runId = pressRun(launch(), id)
            // This bundle is removed after Run was pressed, before the service starts.
            if (id == "gone") gone.deleteRecursively()
            startedService()
            val (status, log) = awaitEnd(runId)
            assertEquals(id, "failed", status)
            assertTrue(log, log.contains(message))
            assertNull(AgentRunCoordinator.currentRun())
        }
    }

    @Test
    fun stopOnTheRunLogStopsTheRunAtTheNextCheck() {
        // w's success leads back to w, so the run loops until it is stopped.
        FlowTestSupport.saveBundle("loop", listOf(node("w", "flow.wait", """{"durationMs":50}""", """{"success":"w"}""")))
        val activity = launch()
        val runId = pressRun(activity, "loop")
        val controller = startedService()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s until w has run at least once, so the stop hits a live run.
        while (runLog.readEvents(runId).none { it.optString("message") == "execute w flow.wait" } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Back on the Flows tab, the running flow's row offers Stop in place of Run.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val labels = FlowTestSupport.textViews(activity.window.decorView).map { it.text.toString() }
        assertTrue(app.getString(R.string.action_stop) in labels && app.getString(R.string.action_run) !in labels)
        press(activity, R.string.action_logs)
        // Stop on the log page sends the service a new intent rather than acting on the worker
        // directly.
        press(activity, R.string.action_stop)
        val stop = checkNotNull(shadowOf(app).nextStartedService) { "Stop sent nothing" }
        // The Stop intent goes to the same service instance, with start id 2.
        controller.withIntent(stop).startCommand(0, 2)
        val (status, log) = awaitEnd(runId)
        assertEquals("stopped", status)
        assertTrue(log, log.contains("run stopped nodes=w"))
    }

    /**
     * The default stop predicate never asks to stop.
     */
    private fun runner(stop: () -> Boolean = { false }) = FlowRunner(NodeExecutors(log = {}), stop)

    private fun profile(vararg flows: JSONObject) = JSONObject().put("defaultFlowId", "main").put("flows", org.json.JSONArray(flows.toList()))

    @Test
    fun flowRunnerGuardsAndTransitions() {
        // main runs itself through flow.run; the depth guard ends it after 9 nodes.
        val selfCall = runner().run(profile(FlowTestSupport.flow("main", listOf(node("r", "flow.run", """{"flowId":"main"}""")))))
        assertEquals("flow call depth exceeded" to 9, selfCall.errorMessage to selfCall.executedNodeIds.size)
        val loop = runner().run(profile(FlowTestSupport.flow("main", listOf(node("w", "flow.wait", "{}", """{"success":"w"}""")))))
        // A node whose success leads to itself is cut off after 500 executions.
        assertEquals("node guard exceeded" to 500, loop.errorMessage to loop.executedNodeIds.size)
        // A failed node follows its failure transition; a false condition takes "false"; a
        // failing flow.return ends the flow even with a failure transition.
        val paths = runner().run(profile(FlowTestSupport.flow("main", listOf(
            node("f", "data.pick", "{}", """{"failure":"b"}"""),
            node("b", "flow.branch", """{"condition":{"left":{"source":"nodeOutput","nodeId":"f","path":"data.x"},"right":{"source":"literal","value":1}}}""", """{"true":"f","false":"ret"}"""),
            node("ret", "flow.return", """{"status":"failure"}""", """{"failure":"f"}"""),
        ))))
        // Worked path: f fails and goes to b; the missing data.x is not equal to 1, so b takes
        // false to ret; ret's failure status ends the run even though its failure transition
        // points at f.
        assertEquals(listOf("f", "b", "ret"), paths.executedNodeIds)
        assertEquals("flow.return status=failure", paths.errorMessage)
        // A transition to a node id that does not exist fails the run.
        val dangling = runner().run(profile(FlowTestSupport.flow("main", listOf(node("a", "flow.wait", "{}", """{"success":"zz"}""")))))
        assertEquals("node not found: zz", dangling.errorMessage)
        // With stop already true, the run ends as stopped before any node executes.
        val stopped = runner { true }.run(profile(FlowTestSupport.flow("main", listOf(node("a", "flow.wait")))))
        assertTrue(stopped.stopped && !stopped.success && stopped.executedNodeIds.isEmpty())
    }

    @Test
    fun runLogStoreStopsOpenRunsAndRejectsUnknownRuns() {
        val flow = FlowBundleSummary("f", "F", "main", 0L)
        val first = runLog.createRun(flow)
        // Creating a second run for the same flow closes the first as stopped and sets its finish
        // time.
        runLog.createRun(flow)
        val earlier = runLog.runSummary(first.runId)!!
        assertTrue(earlier.status == "stopped" && earlier.finishedAtEpochMs > 0)
        // Appending to an unknown run is rejected as an argument error, while finishing one raises
        // a state error.
        assertTrue(runCatching { runLog.append("run_none", JSONObject()) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { runLog.finishRun("run_none", "failed") }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun flowBundleStoreReplacesAndRestoresBackupWhenSwapFails() {
        val root = FlowTestSupport.automationDir
        // Writes a minimal bundle whose id is "b" unless another id is given.
        fun source(name: String, id: String = "b") = File(app.cacheDir, name).apply {
            mkdirs()
            File(this, "profile.json").writeText(JSONObject().put("id", id).put("name", name).toString())
            File(this, "manifest.json").writeText("{}")
        }
        FlowBundleStore(root).saveBundle(source("v1"))
        FlowBundleStore(root).saveBundle(source("v2"))
        // Saving under the same id replaces the earlier bundle.
        assertEquals(listOf("v2"), FlowBundleStore(root).listFlows().map { it.profileName })
        // The staged bundle cannot be moved in: the previous bundle comes back and staging is removed.
        val failingSwap = FlowBundleStore.FileOps(rename = { from, to -> from.name.contains(".tmp-").not() && from.renameTo(to) })
        val error = runCatching { FlowBundleStore(root, failingSwap).saveBundle(source("v3")) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().startsWith("Failed to move temporary bundle directory"))
        assertEquals(listOf("v2"), FlowBundleStore(root).listFlows().map { it.profileName })
        // Only "b" remains in flows: the staged folder is gone.
        assertEquals(listOf("b"), File(root, "flows").list()!!.toList())
        // The id "!!!" is rejected.
        assertTrue(runCatching { FlowBundleStore(root).saveBundle(source("v4", "!!!")) }.exceptionOrNull() is IllegalArgumentException)
        // No hidden entries remain in flows after the failed saves.
        assertFalse(File(root, "flows").list()!!.any { it.startsWith(".") })
    }
}
