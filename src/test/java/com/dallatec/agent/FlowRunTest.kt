package com.dallatec.agent

import android.content.Intent
import com.dallatec.agent.FlowTestSupport.node
import java.io.File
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

/** Jobs 1-3 through FlowRuntimeService as MainActivity starts it, then the rules the runs rest on. */
@RunWith(RobolectricTestRunner::class)
class FlowRunTest {
    private val app get() = FlowTestSupport.app
    private val runLog get() = RunLogStore(FlowTestSupport.automationDir)

    // MainActivity's part (run record + claim), then the system's part: create and start the service.
    private fun start(flowBundleId: String): Pair<ServiceController<FlowRuntimeService>, String> {
        val runId = runLog.createRun(FlowBundleSummary(flowBundleId, "Flow", "main", 0L)).runId
        assertTrue(AgentRunCoordinator.tryStart(flowBundleId, runId, "flow").started)
        val intent = Intent(app, FlowRuntimeService::class.java).putExtra("flowBundleId", flowBundleId).putExtra("runId", runId)
        return Robolectric.buildService(FlowRuntimeService::class.java, intent).create().startCommand(0, 1) to runId
    }

    private fun awaitEnd(runId: String): Pair<String, String> {
        val deadline = System.currentTimeMillis() + 20_000
        while (runLog.runSummary(runId)!!.status == "running" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(100) // the worker releases the claim right after the last log write
        return runLog.runSummary(runId)!!.status to runLog.readEvents(runId).joinToString("\n") { it.optString("message") }
    }

    @Test
    fun serviceRunsFlowToSuccessInForeground() {
        FlowTestSupport.saveBundle("ok", listOf(node("t", "data.text", """{"input":{"source":"literal","value":"hi"}}""")))
        val (controller, runId) = start("ok")
        val (status, log) = awaitEnd(runId)
        assertEquals("success", status)
        assertTrue(log, log.contains("run success=true nodes=t"))
        val service = shadowOf(controller.get())
        val tap = shadowOf(service.lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to runId, tap.component!!.className to tap.getStringExtra("runId"))
        assertTrue(service.isStoppedBySelf)
        assertNull(AgentRunCoordinator.currentRun())
    }

    @Test
    fun failingMissingAndMalformedFlowsEndFailed() {
        FlowTestSupport.saveBundle("bad", listOf(node("x", "nope.node")))
        val malformed = FlowTestSupport.saveBundle("broken", listOf(node("t", "flow.wait")))
        File(malformed, "profile.json").writeText("{")
        for ((id, message) in listOf("bad" to "Unsupported node type: nope.node", "gone" to "active flow missing", "broken" to "End of input")) {
            val (status, log) = awaitEnd(start(id).second)
            assertEquals(id, "failed", status)
            assertTrue(log, log.contains(message))
            assertNull(AgentRunCoordinator.currentRun())
        }
    }

    @Test
    fun stopActionStopsTheRunAtTheNextCheck() {
        FlowTestSupport.saveBundle("loop", listOf(node("w", "flow.wait", """{"durationMs":50}""", """{"success":"w"}""")))
        val (controller, runId) = start("loop")
        while (runLog.readEvents(runId).none { it.optString("message") == "execute w flow.wait" }) Thread.sleep(10)
        controller.get().onStartCommand(Intent("com.dallatec.agent.STOP_FLOW").putExtra("runId", runId), 0, 2)
        val (status, log) = awaitEnd(runId)
        assertEquals("stopped", status)
        assertTrue(log, log.contains("run stopped nodes=w"))
    }

    private fun runner(stop: () -> Boolean = { false }) = FlowRunner(NodeExecutors(log = {}), stop)

    private fun profile(vararg flows: JSONObject) = JSONObject().put("defaultFlowId", "main").put("flows", org.json.JSONArray(flows.toList()))

    @Test
    fun flowRunnerGuardsAndTransitions() {
        val selfCall = runner().run(profile(FlowTestSupport.flow("main", listOf(node("r", "flow.run", """{"flowId":"main"}""")))))
        assertEquals("flow call depth exceeded" to 9, selfCall.errorMessage to selfCall.executedNodeIds.size)
        val loop = runner().run(profile(FlowTestSupport.flow("main", listOf(node("w", "flow.wait", "{}", """{"success":"w"}""")))))
        assertEquals("node guard exceeded" to 500, loop.errorMessage to loop.executedNodeIds.size)
        // A failed node follows its failure transition; a false condition takes "false"; a
        // failing flow.return ends the flow even with a failure transition.
        val paths = runner().run(profile(FlowTestSupport.flow("main", listOf(
            node("f", "data.pick", "{}", """{"failure":"b"}"""),
            node("b", "flow.branch", """{"condition":{"left":{"source":"nodeOutput","nodeId":"f","path":"data.x"},"right":{"source":"literal","value":1}}}""", """{"true":"f","false":"ret"}"""),
            node("ret", "flow.return", """{"status":"failure"}""", """{"failure":"f"}"""),
        ))))
        assertEquals(listOf("f", "b", "ret"), paths.executedNodeIds)
        assertEquals("flow.return status=failure", paths.errorMessage)
        val dangling = runner().run(profile(FlowTestSupport.flow("main", listOf(node("a", "flow.wait", "{}", """{"success":"zz"}""")))))
        assertEquals("node not found: zz", dangling.errorMessage)
        val stopped = runner { true }.run(profile(FlowTestSupport.flow("main", listOf(node("a", "flow.wait")))))
        assertTrue(stopped.stopped && !stopped.success && stopped.executedNodeIds.isEmpty())
    }

    @Test
    fun runLogStoreStopsOpenRunsAndRejectsUnknownRuns() {
        val flow = FlowBundleSummary("f", "F", "main", 0L)
        val first = runLog.createRun(flow)
        runLog.createRun(flow)
        val earlier = runLog.runSummary(first.runId)!!
        assertTrue(earlier.status == "stopped" && earlier.finishedAtEpochMs > 0)
        assertTrue(runCatching { runLog.append("run_none", JSONObject()) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { runLog.finishRun("run_none", "failed") }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun flowBundleStoreReplacesAndRestoresBackupWhenSwapFails() {
        val root = FlowTestSupport.automationDir
        fun source(name: String, id: String = "b") = File(app.cacheDir, name).apply {
            mkdirs()
            File(this, "profile.json").writeText(JSONObject().put("id", id).put("name", name).toString())
            File(this, "manifest.json").writeText("{}")
        }
        FlowBundleStore(root).saveBundle(source("v1"))
        FlowBundleStore(root).saveBundle(source("v2"))
        assertEquals(listOf("v2"), FlowBundleStore(root).listFlows().map { it.profileName })
        // The staged bundle cannot be moved in: the previous bundle comes back and staging is removed.
        val failingSwap = FlowBundleStore.FileOps(rename = { from, to -> from.name.contains(".tmp-").not() && from.renameTo(to) })
        val error = runCatching { FlowBundleStore(root, failingSwap).saveBundle(source("v3")) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().startsWith("Failed to move temporary bundle directory"))
        assertEquals(listOf("v2"), FlowBundleStore(root).listFlows().map { it.profileName })
        assertEquals(listOf("b"), File(root, "flows").list()!!.toList())
        assertTrue(runCatching { FlowBundleStore(root).saveBundle(source("v4", "!!!")) }.exceptionOrNull() is IllegalArgumentException)
        assertFalse(File(root, "flows").list()!!.any { it.startsWith(".") })
    }
}
