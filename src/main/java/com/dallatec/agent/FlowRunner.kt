/*
 * Runs flows described in JSON. A profile holds a "flows" array, each flow a list of nodes linked
 * by named transitions, and the runner walks nodes from a start node until no next id remains.
 * Ordinary nodes go to NodeExecutors. The control nodes flow.run, flow.repeat, flow.forEach,
 * flow.until and flow.return are handled here, the first four by recursively running another flow
 * in a new frame. Each frame keeps a map from node id to that node's JSON result, and later
 * operands read it through "nodeOutput" sources. Results climb back up as FlowRunResult values
 * that carry the ids of every executed node (children included), an error message, the last
 * flow.output payload, and the stopped and end-automation flags.
 */
package com.dallatec.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * shouldStop is only polled: before each node, and before each child flow run or loop iteration. A
 * node already inside an executor ends early only if that executor returns or throws
 * InterruptedException.
 */
class FlowRunner(private val executors: NodeExecutors, private val shouldStop: () -> Boolean = { false }) {

    fun run(profile: JSONObject, flowIdOverride: String? = null): FlowRunResult {
        // A blank override falls back to defaultFlowId. If that key is absent too, the id is empty
        // and runFlow fails with "flow missing: ".
        val flowId = flowIdOverride?.takeIf(String::isNotBlank) ?: profile.optString("defaultFlowId")
        // The top-level frame starts at depth 0 with no inputs and an empty output map.
        return runFlow(profile, flowId, 0, JSONObject(), mutableMapOf())
    }

    private fun runFlow(
        profile: JSONObject,
        flowId: String,
        callDepth: Int,
        flowInputs: JSONObject,
        frameOutputs: MutableMap<String, JSONObject>
    ): FlowRunResult {
        // Depth counts nested flow.run, repeat, forEach and until calls. Depths 0 through 8 run,
        // and a ninth nested call fails here.
        if (callDepth > 8) return FlowRunResult(false, emptyList(), "flow call depth exceeded")
        val flows = profile.optJSONArray("flows") ?: return FlowRunResult(false, emptyList(), "flows missing")
        // If several flows share an id, the first one in the array is used.
        val flow = (0 until flows.length())
            .map { flows.getJSONObject(it) }
            .firstOrNull { it.optString("id") == flowId }
            ?: return FlowRunResult(false, emptyList(), "flow missing: $flowId")

        val nodes = flow.optJSONArray("nodes") ?: return FlowRunResult(false, emptyList(), "nodes missing")
        // With duplicate node ids the later node overwrites the earlier one, and nodes without an
        // id are stored under the empty key.
        val nodeMap = (0 until nodes.length()).associate {
            val node = nodes.getJSONObject(it)
            node.optString("id") to node
        }
        var currentId = flow.optString("startNodeId")
        // A missing startNodeId falls back to the first node. An empty node list leaves the id
        // blank, so the loop never runs and the flow succeeds with an empty trace.
        if (currentId.isBlank() && nodes.length() > 0) currentId = nodes.getJSONObject(0).optString("id")

        val trace = mutableListOf<String>()
        var flowOutputs = JSONObject()
        // The guard counts node visits, not distinct nodes, so a cycle through transitions stops
        // after 500 steps in this frame.
        var guard = 0
        while (currentId.isNotBlank()) {
            if (shouldStop()) return FlowRunResult(false, trace, "run stopped", flowOutputs, stopped = true)
            guard += 1
            if (guard > 500) return FlowRunResult(false, trace, "node guard exceeded")
            // A transition that names an id absent from this flow ends the run as a failure.
            val node = nodeMap[currentId] ?: return FlowRunResult(false, trace, "node not found: $currentId")
            // The id is recorded before execution, so a node that fails or stops still appears in
            // the trace.
            trace += currentId

            val execution = try {
                executeNode(profile, node, callDepth, trace, flowInputs, frameOutputs)
            } catch (e: InterruptedException) {
                // Setting the interrupt flag again keeps the interruption visible to the caller's
                // thread after it is caught here.
                Thread.currentThread().interrupt()
                return FlowRunResult(false, trace, "run stopped", flowOutputs, stopped = true)
            }
            val result = execution.output
            // The result is stored even when it reports failure, so nodes reached through a
            // failure transition can read the failed node's error.
            frameOutputs[currentId] = result
            // A stop is checked before the node type is looked at, so a stop wins even over
            // flow.return.
            if (execution.stopped) return FlowRunResult(false, trace, "run stopped", flowOutputs, stopped = true)
            // flow.return ends this frame at once and ignores its transitions. The frame's outputs
            // are whatever the most recent flow.output node set.
            if (node.optString("type") == "flow.return") {
                return if (result.optBoolean("success", false)) {
                    FlowRunResult(true, trace, flowOutputs = flowOutputs)
                } else {
                    FlowRunResult(
                        false,
                        trace,
                        result.optJSONObject("error")?.optString("message") ?: "flow.return status=failure",
                        flowOutputs
                    )
                }
            }
            // A failed node follows its failure transition, or ends the flow when none is set.
            if (!result.optBoolean("success", false)) {
                // A failure with no error.message falls back to "node failed: <id>".
                val message = result.optJSONObject("error")?.optString("message") ?: "node failed: $currentId"
                val failureTarget = node.optJSONObject("transitions")?.optString("failure").orEmpty()
                if (failureTarget.isBlank()) return FlowRunResult(false, trace, message)
                currentId = failureTarget
                continue
            }
            // Each flow.output node replaces the frame outputs rather than merging into them,
            // taking a deep copy of its data.outputs or an empty object.
            if (node.optString("type") == "flow.output") flowOutputs = cloneObject(result.optJSONObject("data")?.optJSONObject("outputs") ?: JSONObject())
            // Both an explicit flow.stop and an end request bubbling up from a child flow end this
            // frame as a success with the end flag set. The caller's control node then passes the
            // flag up again.
            if (node.optString("type") == "flow.stop" || execution.endAutomationRequested) {
                return FlowRunResult(true, trace, flowOutputs = flowOutputs, endAutomationRequested = true)
            }
            // A blank next id ends the loop, so a successful node with no matching transition
            // finishes the flow successfully.
            currentId = nextNodeId(node, result)
        }
        return FlowRunResult(true, trace, flowOutputs = flowOutputs)
    }

    // Pairs a node's JSON result with the two signals that runFlow must act on beyond success and
    // failure.
    private data class NodeExecution(
        val output: JSONObject,
        val endAutomationRequested: Boolean = false,
        val stopped: Boolean = false
    )

    // Control node types are logged and handled here. Every other type, including flow.output,
    // flow.stop and flow.branch, goes to the executors with this frame's outputs and inputs.
    // Control nodes get no flowInputs, so their operands can use only literals and earlier node
    // outputs of the same frame.
    private fun executeNode(
        profile: JSONObject,
        node: JSONObject,
        callDepth: Int,
        trace: MutableList<String>,
        flowInputs: JSONObject,
        frameOutputs: Map<String, JSONObject>
    ): NodeExecution = when (node.optString("type")) {
        "flow.until" -> {
            executors.logNodeExecution(node)
            executeUntil(profile, node, callDepth, trace, frameOutputs)
        }
        "flow.forEach" -> {
            executors.logNodeExecution(node)
            executeForEach(profile, node, callDepth, trace, frameOutputs)
        }
        "flow.repeat" -> {
            executors.logNodeExecution(node)
            executeRepeat(profile, node, callDepth, trace, frameOutputs)
        }
        "flow.return" -> {
            executors.logNodeExecution(node)
            executeReturn(node)
        }
        "flow.run" -> {
            executors.logNodeExecution(node)
            executeRun(profile, node, callDepth, trace, frameOutputs)
        }
        else -> NodeExecution(executors.execute(node, frameOutputs, flowInputs))
    }

    private fun executeReturn(node: JSONObject): NodeExecution {
        val params = node.optJSONObject("params") ?: JSONObject()
        // Status defaults to success and is trimmed and lowercased, so " Failure " counts as
        // failure. Any other word yields a failure that carries its own message, and runFlow
        // reports that message.
        val status = params.optString("status", "success").trim().lowercase()
        return when (status) {
            "success" -> NodeExecution(JSONObject()
                .put("success", true)
                .put("data", JSONObject().put("status", "success")))
            "failure" -> NodeExecution(JSONObject()
                .put("success", false)
                .put("data", JSONObject().put("status", "failure"))
                .put("error", JSONObject().put("message", "flow.return status=failure")))
            else -> NodeExecution(
                failure("flow.return status must be success or failure: $status")
            )
        }
    }

    // Runs the referenced flow once, one level deeper, in a fresh output map. Its node ids are
    // appended to this frame's trace. On success the child's outputs are exposed under
    // data.outputs, so later nodes read them with paths such as "data.outputs.name".
    private fun executeRun(
        profile: JSONObject,
        node: JSONObject,
        callDepth: Int,
        trace: MutableList<String>,
        frameOutputs: Map<String, JSONObject>
    ): NodeExecution {
        val params = node.optJSONObject("params") ?: JSONObject()
        val referencedFlowId = params.optString("flowId").trim()
        if (referencedFlowId.isBlank()) return NodeExecution(failure("flow.run missing flowId"))
        // This stop check comes before the child inputs are resolved and the child flow is
        // started.
        if (shouldStop()) return NodeExecution(failure("run stopped"), stopped = true)
        val childInputs = childFlowInputs(params, frameOutputs)

        val child = runFlow(profile, referencedFlowId, callDepth + 1, childInputs, mutableMapOf())
        trace += child.executedNodeIds
        if (child.stopped) return NodeExecution(failure("run stopped"), stopped = true)
        // The child's own error message is preferred, with the generic "flow.run failed" text used
        // only when it is blank.
        if (!child.success) return NodeExecution(failure(child.errorMessage.orEmpty().ifBlank { "flow.run failed: $referencedFlowId" }))
        // An end request from the child is passed up, so the parent frame also stops with success.
        return NodeExecution(
            JSONObject()
                .put("success", true)
                .put("data", JSONObject()
                    .put("flowId", referencedFlowId)
                    .put("outputs", cloneObject(child.flowOutputs))),
            endAutomationRequested = child.endAutomationRequested
        )
    }

// Runs the referenced flow a fixed number of times in sequence. All iterations share one input
// object, computed once from the parameters. An end request from an iteration stops the loop
// early, and the result then shows fewer iterations than times: with times 5 and an end request
// during the second run, the result has iterations 2 and two entries in outputs.
private fun executeRepeat(
        profile: JSONObject,
        node: JSONObject,
        callDepth: Int,
        trace: MutableList<String>,
        frameOutputs: Map<String, JSONObject>
    ): NodeExecution {
        val params = node.optJSONObject("params") ?: JSONObject()
        val referencedFlowId = params.optString("flowId").trim()
        if (referencedFlowId.isBlank()) return NodeExecution(failure("flow.repeat missing flowId"))
        // A missing or null times becomes 0, so the node succeeds without running the child.
        val times = repeatTimes(params.opt("times"))
            ?: return NodeExecution(failure("flow.repeat times must be a non-negative integer: ${params.opt("times")}"))

        val childInputs = childFlowInputs(params, frameOutputs)
        val outputs = JSONArray()
        var iterations = 0
        repeat(times) {
            if (shouldStop()) return NodeExecution(failure("run stopped"), stopped = true)
            val child = runFlow(profile, referencedFlowId, callDepth + 1, childInputs, mutableMapOf())
            trace += child.executedNodeIds
            if (child.stopped) return NodeExecution(failure("run stopped"), stopped = true)
            // The first failing iteration fails the whole node and discards the outputs collected
            // so far.
            if (!child.success) {
                return NodeExecution(
                    failure(child.errorMessage.orEmpty().ifBlank { "flow.repeat failed: $referencedFlowId" })
                )
            }
            outputs.put(cloneObject(child.flowOutputs))
            iterations += 1
            if (child.endAutomationRequested) {
                return NodeExecution(
                    repeatOutput(referencedFlowId, times, iterations, outputs),
                    endAutomationRequested = true
                )
            }
        }
        return NodeExecution(repeatOutput(referencedFlowId, times, iterations, outputs))
    }

// Retries the referenced flow until one run succeeds. A failed child run is not an error here but
// a signal to wait and try again. The limits are maxAttempts, where 0 means unlimited, and
// timeoutMs, where 0 means no timeout. When both are 0, only success, a stop or an interrupt ends
// the loop.
private fun executeUntil(
        profile: JSONObject,
        node: JSONObject,
        callDepth: Int,
        trace: MutableList<String>,
        frameOutputs: Map<String, JSONObject>
    ): NodeExecution {
        val params = node.optJSONObject("params") ?: JSONObject()
        val referencedFlowId = params.optString("flowId").trim()
        if (referencedFlowId.isBlank()) return NodeExecution(failure("flow.until missing flowId"))
        // An absent timeoutMs parses as 0, which disables the timeout.
        val timeoutMs = nonNegativeLong(params.opt("timeoutMs"))
            ?: return NodeExecution(failure("flow.until timeoutMs must be a non-negative integer: ${params.opt("timeoutMs")}"))
        // An absent intervalMs also parses as 0 and is then rejected just below, so a positive
        // interval is effectively required.
        val intervalMs = nonNegativeLong(params.opt("intervalMs"))
            ?: return NodeExecution(failure("flow.until intervalMs must be a positive integer: ${params.opt("intervalMs")}"))
        if (intervalMs <= 0L) {
            return NodeExecution(failure("flow.until intervalMs must be positive: $intervalMs"))
        }
        val maxAttempts = nonNegativeLong(params.opt("maxAttempts"))
            ?: return NodeExecution(failure("flow.until maxAttempts must be a non-negative integer: ${params.opt("maxAttempts")}"))

        val childInputs = childFlowInputs(params, frameOutputs)
        val attempts = JSONArray()
        var iterations = 0
        var elapsedMs = 0L
        // An interrupt during the sleep throws InterruptedException out of this method to the
        // enclosing runFlow, which reports the run as stopped.
        while (true) {
            if (shouldStop()) return NodeExecution(failure("run stopped"), stopped = true)
            iterations += 1
            val child = runFlow(profile, referencedFlowId, callDepth + 1, childInputs, mutableMapOf())
            trace += child.executedNodeIds
            // Every attempt's outputs are kept, failed ones included, so attemptOutputs holds one
            // entry per child run in order.
            attempts.put(cloneObject(child.flowOutputs))
            if (child.stopped) return NodeExecution(failure("run stopped"), stopped = true)
            if (child.success) {
                return NodeExecution(
                    untilOutput(
                        success = true,
                        flowId = referencedFlowId,
                        timeoutMs = timeoutMs,
                        intervalMs = intervalMs,
                        maxAttempts = maxAttempts,
                        attempts = iterations,
                        timedOut = false,
                        childOutputs = child.flowOutputs,
                        attemptOutputs = attempts
                    ),
                    endAutomationRequested = child.endAutomationRequested
                )
            }
            if (child.endAutomationRequested) {
                return NodeExecution(
                    untilOutput(
                        success = false,
                        flowId = referencedFlowId,
                        timeoutMs = timeoutMs,
                        intervalMs = intervalMs,
                        maxAttempts = maxAttempts,
                        attempts = iterations,
                        timedOut = false,
                        childOutputs = JSONObject(),
                        attemptOutputs = attempts,
                        errorMessage = child.errorMessage.orEmpty().ifBlank { "flow.until child flow ended automation without success: $referencedFlowId" }
                    ),
                    endAutomationRequested = true
                )
            }
            // With maxAttempts 3, the third failed run ends the node here with attempts 3.
            if (maxAttempts > 0 && iterations >= maxAttempts) {
                return NodeExecution(untilOutput(
                    success = false,
                    flowId = referencedFlowId,
                    timeoutMs = timeoutMs,
                    intervalMs = intervalMs,
                    maxAttempts = maxAttempts,
                    attempts = iterations,
                    timedOut = false,
                    childOutputs = JSONObject(),
                    attemptOutputs = attempts,
                    errorMessage = "flow.until reached maxAttempts $maxAttempts: $referencedFlowId"
                ))
            }
            // Elapsed time is the sum of intervals and does not include time spent in child runs.
            // With timeoutMs 1000 and intervalMs 300, elapsed is 0, 300, 600 and 900 at attempts 1
            // to 4, and at attempt 4 900 + 300 > 1000, so the node times out after 4 attempts.
            if (timeoutMs > 0L && elapsedMs + intervalMs > timeoutMs) {
                return NodeExecution(untilOutput(
                    success = false,
                    flowId = referencedFlowId,
                    timeoutMs = timeoutMs,
                    intervalMs = intervalMs,
                    maxAttempts = maxAttempts,
                    attempts = iterations,
                    timedOut = true,
                    childOutputs = JSONObject(),
                    attemptOutputs = attempts,
                    errorMessage = "flow.until timed out after $timeoutMs ms: $referencedFlowId"
                ))
            }
            // Each sleep is capped at 5 s, while the waited time advances by the full interval.
            Thread.sleep(intervalMs.coerceAtMost(5_000L))
            elapsedMs += intervalMs
        }
    }

// Runs the referenced flow once per element of a resolved array. Each child gets its own inputs
// object holding a deep copy of the element as item, plus its index and the array length. An empty
// array succeeds with zero iterations.
private fun executeForEach(
        profile: JSONObject,
        node: JSONObject,
        callDepth: Int,
        trace: MutableList<String>,
        frameOutputs: Map<String, JSONObject>
    ): NodeExecution {
        val params = node.optJSONObject("params") ?: JSONObject()
        val referencedFlowId = params.optString("flowId").trim()
        if (referencedFlowId.isBlank()) return NodeExecution(failure("flow.forEach missing flowId"))
        // The operand may be a literal or a node output path, but only a JSONArray is accepted. A
        // missing, null or differently typed value fails the node.
        val array = operandValue(params.optJSONObject("array"), frameOutputs) as? JSONArray
            ?: return NodeExecution(failure("flow.forEach array must resolve to an array"))

        val outputs = JSONArray()
        var iterations = 0
        for (index in 0 until array.length()) {
            if (shouldStop()) return NodeExecution(failure("run stopped"), stopped = true)
            val childInputs = JSONObject()
                .put("item", cloneJsonValue(array.opt(index)))
                .put("index", index)
                .put("length", array.length())
            val child = runFlow(profile, referencedFlowId, callDepth + 1, childInputs, mutableMapOf())
            trace += child.executedNodeIds
            if (child.stopped) return NodeExecution(failure("run stopped"), stopped = true)
            // The first failing element fails the node, and later elements are never run.
            if (!child.success) {
                return NodeExecution(failure(child.errorMessage.orEmpty().ifBlank { "flow.forEach failed: $referencedFlowId" }))
            }
            outputs.put(cloneObject(child.flowOutputs))
            iterations += 1
            if (child.endAutomationRequested) {
                return NodeExecution(
                    forEachOutput(referencedFlowId, array.length(), iterations, outputs),
                    endAutomationRequested = true
                )
            }
        }
        return NodeExecution(forEachOutput(referencedFlowId, array.length(), iterations, outputs))
    }

    // A blank or unknown inputMode is treated as "object".
    private fun childFlowInputs(params: JSONObject, frameOutputs: Map<String, JSONObject>): JSONObject =
        when (params.optString("inputMode", "object").ifBlank { "object" }) {
            "fields" -> JSONObject().also { output ->
                val inputs = params.optJSONObject("inputs") ?: JSONObject()
                // In "fields" mode each key of inputs names one child input, and its value is an
                // operand resolved against this frame.
                val keys = inputs.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    // JSONObject.put with a null value leaves the key out, so an operand that does
                    // not resolve produces no field rather than a null.
                    output.put(name, cloneJsonValue(operandValue(inputs.optJSONObject(name), frameOutputs)))
                }
            }
            else -> operandValue(params.optJSONObject("inputObject"), frameOutputs) as? JSONObject ?: JSONObject()
        }

    // Resolves an operand to a deep copy of its value, so nothing a child does to its inputs can
    // change stored node outputs. Unknown sources and unknown node ids resolve to null.
    private fun operandValue(operand: JSONObject?, frameOutputs: Map<String, JSONObject>): Any? {
        if (operand == null) return null
        return when (operand.optString("source")) {
            "literal" -> cloneJsonValue(operand.opt("value"))
            "nodeOutput" -> {
                val sourceObject = frameOutputs[operand.optString("nodeId")] ?: return null
                // The path is read inside the stored node result. For example,
                // "data.outputs.count" on {"success":true,"data":{"outputs":{"count":3}}} gives 3.
                cloneJsonValue(valueAtPath(sourceObject, operand.optString("path")))
            }
            else -> null
        }
    }

    // Walks a dot-separated path. Object steps look up keys and array steps need a numeric index,
    // so "data.items.0" reads the first element of items. Any missing step makes the result null
    // for the rest of the walk.
    private fun valueAtPath(root: Any?, path: String): Any? {
        if (path.isBlank()) return root
        var current = root
        for (part in path.split(".")) {
            current = when (current) {
                is JSONObject -> current.opt(part)
                is JSONArray -> part.toIntOrNull()?.let(current::opt)
                else -> null
            }
        }
        // A JSON null at the end of the path is turned into Kotlin null, so callers see one form
        // of missing value.
        return current.takeUnless { it == JSONObject.NULL }
    }

    // Accepts numbers and numeric strings, so "3" gives 3, while 2.5, -1 and "abc" give null. A
    // null or absent value counts as 0. Doubles beyond the Int range saturate in toInt, fail the
    // equality check and also give null.
    private fun repeatTimes(value: Any?): Int? {
        val number = when (value) {
            null, JSONObject.NULL -> 0.0
            is Number -> value.toDouble()
            else -> value.toString().trim().toDoubleOrNull() ?: return null
        }
        val integer = number.toInt()
        return integer.takeIf { it >= 0 && number == integer.toDouble() }
    }

    // Uses the same rules as repeatTimes but with Long, so it accepts values above Int.MAX_VALUE.
    private fun nonNegativeLong(value: Any?): Long? {
        val number = when (value) {
            null, JSONObject.NULL -> 0.0
            is Number -> value.toDouble()
            else -> value.toString().trim().toDoubleOrNull() ?: return null
        }
        val integer = number.toLong()
        return integer.takeIf { it >= 0L && number == integer.toDouble() }
    }

    // The outputs array holds one flow-outputs copy per completed iteration, in order. The result
    // always reports success, because failures return earlier.
    private fun repeatOutput(flowId: String, times: Int, iterations: Int, outputs: JSONArray): JSONObject =
        JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put("flowId", flowId)
                    .put("times", times)
                    .put("iterations", iterations)
                    .put("outputs", outputs)
            )

    private fun forEachOutput(flowId: String, length: Int, iterations: Int, outputs: JSONArray): JSONObject =
        JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put("flowId", flowId)
                    .put("length", length)
                    .put("iterations", iterations)
                    .put("outputs", outputs)
            )

    // The error object is added only when success is false, so a successful until result has no
    // error key, just like a successful ordinary node.
    private fun untilOutput(
        success: Boolean,
        flowId: String,
        timeoutMs: Long,
        intervalMs: Long,
        maxAttempts: Long,
        attempts: Int,
        timedOut: Boolean,
        childOutputs: JSONObject,
        attemptOutputs: JSONArray,
        errorMessage: String = ""
    ): JSONObject {
        val output = JSONObject()
            .put("success", success)
            .put(
                "data",
                JSONObject()
                    .put("flowId", flowId)
                    .put("timeoutMs", timeoutMs)
                    .put("intervalMs", intervalMs)
                    .put("maxAttempts", maxAttempts)
                    .put("attempts", attempts)
                    .put("timedOut", timedOut)
                    .put("outputs", cloneObject(childOutputs))
                    .put("attemptOutputs", attemptOutputs)
            )
        if (!success) {
            output.put(
                "error",
                JSONObject().put(
                    "message",
                    errorMessage.ifBlank { "flow.until failed: $flowId" }
                )
            )
        }
        return output
    }

    private fun failure(message: String): JSONObject =
        JSONObject().put("success", false).put("error", JSONObject().put("message", message))

    // Makes a deep copy by serializing and parsing the object, so later changes to either copy do
    // not affect the other.
    private fun cloneObject(value: JSONObject): JSONObject = JSONObject(value.toString())

    // JSONObject.NULL becomes Kotlin null. Strings, numbers and booleans are returned as they are,
    // because they are immutable.
    private fun cloneJsonValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> JSONObject(value.toString())
        is JSONArray -> JSONArray(value.toString())
        else -> value
    }

    // Returns the empty string to end the flow when the node has no transitions or the chosen key
    // is absent.
    private fun nextNodeId(node: JSONObject, result: JSONObject): String {
        val transitions = node.optJSONObject("transitions") ?: return ""
        if (node.optString("type") == "flow.branch") {
            // A branch result whose data.branch is missing or not true follows the "false"
            // transition.
            val branch = result.optJSONObject("data")?.optBoolean("branch", false) == true
            return if (branch) transitions.optString("true") else transitions.optString("false")
        }
        return transitions.optString("success")
    }
}
