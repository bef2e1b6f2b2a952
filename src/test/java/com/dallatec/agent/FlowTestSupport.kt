/*
 * Shared test helpers that build node and flow JSON, save bundles through FlowBundleStore and run
 * them in process. saveBundle writes profile and manifest files into a cache-dir source and lets
 * the store copy them in. run calls FlowRuntimeService.runFlow on the caller's thread and then
 * reads the newest run of that bundle from RunLogStore. app and automationDir are getters, so each
 * test uses its own Robolectric application.
 */
package com.dallatec.agent

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Writes flow bundles into the app's store and runs them the way FlowRuntimeService's worker does.
 */
internal object FlowTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val automationDir: File get() = File(app.filesDir, "automation")

    data class RunOutcome(val result: FlowRunResult, val summary: RunSummary, val events: List<JSONObject>)

    /**
     * Params default to an empty object; transitions are set only when given.
     */
    fun node(id: String, type: String, params: String = "{}", transitions: String? = null): JSONObject =
        JSONObject().put("id", id).put("type", type).put("params", JSONObject(params))
            .also { node -> transitions?.let { node.put("transitions", JSONObject(it)) } }

    // Nodes without transitions are chained to the next one by a success transition.
    fun flow(id: String, nodes: List<JSONObject>): JSONObject {
        // Changes the given node objects: each node without transitions gets a success link to the
        // next one, and the last node gets none.
        nodes.zipWithNext().forEach { (node, next) ->
            if (!node.has("transitions")) node.put("transitions", JSONObject().put("success", next.optString("id")))
        }
        // The first node starts the flow; an empty list gives an empty start id.
        return JSONObject().put("id", id).put("startNodeId", nodes.firstOrNull()?.optString("id").orEmpty())
            .put("nodes", JSONArray(nodes))
    }

    fun saveBundle(
        flowBundleId: String,
        nodes: List<JSONObject>,
        manifestExtra: JSONObject = JSONObject(),
        extraFlows: List<JSONObject> = emptyList(),
    ): File {
        // The source folder is emptied first, so files from an earlier save of the same id do not
        // carry over.
        val source = File(app.cacheDir, "bundle_$flowBundleId").apply { deleteRecursively(); mkdirs() }
        // main comes first in the flows array, followed by any extra flows.
        val flows = JSONArray().put(flow("main", nodes)).also { array -> extraFlows.forEach { array.put(it) } }
        File(source, "profile.json").writeText(
            JSONObject().put("id", flowBundleId).put("name", "Flow $flowBundleId").put("defaultFlowId", "main")
                .put("flows", flows).toString()
        )
        // The extra manifest is copied through its string form, so the caller's object is left
        // unchanged, and flowBundleId overrides any value it held.
        File(source, "manifest.json").writeText(JSONObject(manifestExtra.toString()).put("flowBundleId", flowBundleId).toString())
        val store = FlowBundleStore(automationDir)
        store.saveBundle(source)
        // Returns the store's folder for the bundle, not the cache source.
        return store.bundleDir(flowBundleId)
    }

    // Every TextView under view, buttons included, in drawing order.
    fun textViews(view: View): List<TextView> =
        listOfNotNull(view as? TextView) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { textViews(group.getChildAt(it)) } } ?: emptyList())

    fun run(flowBundleId: String): RunOutcome {
        // runFlow's third argument is null here; the test fails if it returns no result.
        val result = checkNotNull(FlowRuntimeService.runFlow(app, flowBundleId, null))
        val runLogStore = RunLogStore(automationDir)
        // The newest run for the bundle is the one just executed.
        val summary = checkNotNull(runLogStore.latestRunForFlow(flowBundleId))
        return RunOutcome(result, summary, runLogStore.readEvents(summary.runId))
    }
}
