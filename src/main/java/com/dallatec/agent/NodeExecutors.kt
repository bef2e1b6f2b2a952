/*
 * Runs single automation-flow nodes on an Android agent. execute reads a node's type and
 * dispatches it to a handler; most handlers wrap their result in a success envelope holding data,
 * or in a failure envelope holding error.message. Handlers take their inputs either from literal
 * params or from earlier nodes' outputs, which arrive keyed by node id, and they read those
 * outputs through operandValue and the two path readers. Device work goes to optional
 * collaborators passed to the constructor, and a missing collaborator makes its nodes fail. State
 * kept across calls is the in-memory variable map, the macro player and the JSON storage files on
 * disk.
 */
package com.dallatec.agent

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every constructor collaborator is optional. A handler that needs a missing one returns a failure
 * naming it as unavailable instead of throwing. bundleRoot bounds the files that file.read,
 * file.load, asset.template and macro.play may open. storageRoot, or the working directory when it
 * is null, holds the storage folder. log receives one line per executed node and a note when the
 * overlay cannot be shown, and it is also passed to macro playback.
 */
class NodeExecutors(
    private val log: (String) -> Unit,
    private val appLauncher: AppLauncher? = null,
    private val appForceStopper: AppForceStopper? = null,
    private val screenCaptureProvider: ScreenCaptureProvider? = null,
    private val objectDetector: ObjectDetector? = null,
    private val templateMatcher: TemplateMatcher? = null,
    private val llmAnalyzer: LlmAnalyzer? = null,
    private val speechSpeaker: SpeechSpeaker? = null,
    private val ocrRecognizer: OcrRecognizer? = null,
    private val storageRoot: File? = null,
    private val clipboardBridge: ClipboardBridge? = null,
    private val accessibilityBridge: AccessibilityBridge? = null,
    private val phoneScreenshotSaver: PhoneScreenshotSaver? = null,
    private val phoneScreenRecorder: PhoneScreenRecorder? = null,
    private val volumeController: VolumeController? = null,
    private val automationOverlayBridge: AutomationOverlayBridge? = null,
    private val bundleRoot: File? = null,
) {
    /**
     * Holds the flow variables that var.set and var.counter write and var.get reads. They live as
     * long as this instance, so values carry over between execute calls and between runs that
     * reuse the same object. Nothing in this class clears them.
     */
    private val variables = mutableMapOf<String, Any?>()
    /**
     * There is one playback controller per instance, so macro.stop acts on whatever macro.play
     * started through the same object.
     */
    private val macroPlayback = MacroPlaybackController()
    /**
     * Only these node types publish their result to the automation overlay after they run; every
     * other type leaves the overlay untouched.
     */
    private val overlayNodeTypes = setOf("ui.find", "ui.parse", "vision.detect", "vision.match", "vision.ocr")

    /**
     * Writes the same 'execute <id> <type>' line that execute logs, for callers that record a node
     * without running it through execute. A missing id or type prints as empty text.
     */
    fun logNodeExecution(node: JSONObject) {
        log("execute ${node.optString("id")} ${node.optString("type")}")
    }

    /**
     * Runs one node. node.type picks the handler, outputs maps earlier node ids to their full
     * result envelopes so operands can read them, and flowInputs is used only by flow.input. An
     * unknown type produces a failure envelope rather than an exception. flow.stop only reports
     * stopped=true, so ending the run is left to the caller. After the handler returns, the
     * overlay is updated for the types in overlayNodeTypes.
     */
    fun execute(
        node: JSONObject,
        outputs: Map<String, JSONObject>,
        flowInputs: JSONObject = JSONObject(),
    ): JSONObject {
        val type = node.optString("type")
        val nodeId = node.optString("id")
        log("execute $nodeId $type")
        val output = when (type) {
            "flow.wait" -> executeWait(node)
            "flow.branch" -> executeBranch(node, outputs)
            "data.compare" -> executeCompare(node, outputs)
            "data.array" -> executeDataArray(node, outputs)
            "data.arrayAppend" -> executeDataArrayAppend(node, outputs)
            "data.arrayInsert" -> executeDataArrayInsert(node, outputs)
            "data.arrayRemove" -> executeDataArrayRemove(node, outputs)
            "data.arrayItem" -> executeDataArrayItem(node, outputs)
            "data.contains" -> executeDataContains(node, outputs)
            "data.filter" -> executeDataFilter(node, outputs)
            "data.sort" -> executeDataSort(node, outputs)
            "data.indexOf" -> executeDataIndexOf(node, outputs)
            "data.jsonGet" -> executeDataJsonGet(node, outputs)
            "data.pick" -> executeDataPick(node, outputs)
            "data.object" -> executeDataObject(node, outputs)
            "data.merge" -> executeDataMerge(node, outputs)
            "data.length" -> executeDataLength(node, outputs)
            "data.text" -> executeDataText(node, outputs)
            "data.textTemplate" -> executeDataTextTemplate(node, outputs)
            "flow.input" -> executeFlowInput(node, flowInputs)
            "flow.output" -> executeFlowOutput(node, outputs)
            "flow.stop" -> success(JSONObject().put("stopped", true))
            "app.open" -> executeAppOpen(node)
            "app.forceStop" -> executeAppForceStop(node)
            "audio.speak" -> executeAudioSpeak(node, outputs)
            "asset.template" -> executeAssetTemplate(node)
            "file.read" -> executeFileRead(node)
            "file.load" -> executeFileLoad(node)
            "var.set" -> executeVarSet(node, outputs)
            "var.get" -> executeVarGet(node)
            "var.counter" -> executeVarCounter(node)
            "storage.set" -> executeStorageSet(node, outputs)
            "storage.get" -> executeStorageGet(node, outputs)
            "clipboard.get" -> executeClipboardGet()
            "clipboard.set" -> executeClipboardSet(node, outputs)
            "clipboard.paste" -> executeClipboardPaste(node, outputs)
            "device.volumeUp" -> executeVolume("up")
            "device.volumeDown" -> executeVolume("down")
            "http.request" -> executeHttpRequest(node, outputs)
            "input.text" -> executeInputText(node, outputs)
            "input.key" -> executeInputKey(node)
            "device.home" -> executeGlobalAction("home")
            "device.back" -> executeGlobalAction("back")
            "device.taskList" -> executeGlobalAction("taskList")
            "device.sleep" -> executeGlobalAction("sleep")
            "device.startRecording" -> executeStartRecording()
            "device.stopRecording" -> executeStopRecording()
            "device.startRecordingToPhone" -> executeStartRecording()
            "device.stopRecordingToPhone" -> executeStopRecording()
            "device.screenshotToPhone" -> executeScreenshotToPhone()
            "macro.play" -> executeMacroPlay(node)
            "macro.stop" -> executeMacroStop()
            "pointer.tap" -> executePointerPress(node, outputs, "tap")
            "pointer.longPress" -> executePointerPress(node, outputs, "longPress")
            "pointer.swipe" -> executePointerMove(node, "swipe")
            "pointer.drag" -> executePointerMove(node, "drag")
            "ui.parse" -> executeUiParse()
            "ui.find" -> executeUiFind(node)
            "vision.capture" -> executeVisionCapture(node)
            "vision.detect" -> executeVisionDetect(node)
            "vision.match" -> executeVisionMatch(node)
            "vision.ocr" -> executeVisionOcr(node)
            "llm.textAnalyze", "llm.imageAnalyze" -> executeLlmAnalyze(node, outputs)
            else -> failure("Unsupported node type: $type")
        }
        // This runs after the handler, so a failed find or detection clears any stale overlay
        // instead of leaving the previous node's highlight on screen.
        publishAutomationOverlay(type, nodeId, output)
        return output
    }

    /**
     * Shows the node's result on screen when its type is in overlayNodeTypes and a bridge exists.
     * A result without success=true clears the overlay instead. If the bridge cannot show the
     * overlay, the only effect is a log line; the node's result is never changed here.
     */
    private fun publishAutomationOverlay(nodeType: String, nodeId: String, output: JSONObject) {
        if (nodeType !in overlayNodeTypes) {
            return
        }
        val bridge = automationOverlayBridge ?: return
        if (!output.optBoolean("success", false)) {
            bridge.clearNodeOverlay()
            return
        }
        if (!bridge.showNodeOverlay(nodeType, nodeId, output)) {
            log("automation overlay skipped: accessibility service is unavailable")
        }
    }

    /**
     * Builds the flow's input object in two passes: first every declared input that has a default,
     * then every provided value, so a provided value overrides a default. Example: declared
     * {count:{default:1}, name:{}} with provided {name:'a', extra:2} gives {count:1, name:'a',
     * extra:2}. Undeclared provided keys are kept. A declared input with neither a default nor a
     * provided value is absent. Values are deep-copied.
     */
    private fun executeFlowInput(node: JSONObject, flowInputs: JSONObject): JSONObject {
        val params = node.optJSONObject("params")
        val declaredInputs = params?.optJSONObject("inputs") ?: JSONObject()
        val resolvedInputs = JSONObject()
        val declaredKeys = declaredInputs.keys()
        while (declaredKeys.hasNext()) {
            val key = declaredKeys.next()
            val declaration = declaredInputs.optJSONObject(key) ?: continue
            if (declaration.has("default")) {
                resolvedInputs.put(key, cloneJsonValue(declaration.opt("default")))
            }
        }

        val providedKeys = flowInputs.keys()
        while (providedKeys.hasNext()) {
            val key = providedKeys.next()
            resolvedInputs.put(key, cloneJsonValue(flowInputs.opt(key)))
        }

        return success(JSONObject().put("inputs", resolvedInputs))
    }

    /**
     * The package name is trimmed and checked before the launcher is looked up, so a missing name
     * is reported even when no launcher exists. An exception from the launcher becomes a failure
     * carrying its message, or the exception's class name when the message is null; most handlers
     * here use the same pattern.
     */
    private fun executeAppOpen(node: JSONObject): JSONObject {
        val packageName = node.optJSONObject("params")
            ?.optString("packageName", "")
            ?.trim()
            .orEmpty()
        if (packageName.isBlank()) {
            return failure("app.open missing packageName")
        }
        val launcher = appLauncher ?: return failure("app.open launcher is unavailable")
        return try {
            launcher.openPackage(packageName)
            success(JSONObject().put("packageName", packageName).put("output", "opened"))
        } catch (error: Exception) {
            failure("Failed to open package $packageName: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Whatever JSON the stopper returns becomes the data payload unchanged. This method only
     * checks for a blank name or a missing stopper and wraps exceptions.
     */
    private fun executeAppForceStop(node: JSONObject): JSONObject {
        val packageName = node.optJSONObject("params")
            ?.optString("packageName", "")
            ?.trim()
            .orEmpty()
        if (packageName.isBlank()) {
            return failure("app.forceStop missing packageName")
        }
        val stopper = appForceStopper ?: return failure("app.forceStop executor is unavailable")
        return try {
            success(stopper.forceStop(packageName))
        } catch (error: Exception) {
            failure("app.forceStop failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * The spoken text comes from the textValue operand when it resolves to something, otherwise
     * from the plain text param. A textValue that resolves to null therefore falls back to text.
     * language may likewise be an operand object or a plain string; it is trimmed, and an empty
     * language is passed on as empty.
     */
    private fun executeAudioSpeak(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val text = comparableText(params.optJSONObject("textValue")?.let { operandValue(it, outputs) } ?: params.optString("text", ""))
        if (text.isBlank()) {
            return failure("audio.speak text is empty")
        }
        val language = comparableText(params.opt("language").let { value ->
            if (value is JSONObject) operandValue(value, outputs) else params.optString("language", "")
        }).trim()
        val speaker = speechSpeaker ?: return failure("audio.speak speaker is unavailable")
        return try {
            success(speaker.speak(text = text, language = language))
        } catch (error: Exception) {
            failure("audio.speak failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Sleeps on the calling thread for at most 5,000 ms, but the output reports the requested
     * durationMs. Example: durationMs 8000 sleeps 5 s and reports 8000. A zero, negative or
     * missing duration returns at once.
     */
    private fun executeWait(node: JSONObject): JSONObject {
        val durationMs = node.optJSONObject("params")?.optLong("durationMs", 0L) ?: 0L
        if (durationMs > 0L) {
            Thread.sleep(durationMs.coerceAtMost(5_000L))
        }
        return success(JSONObject().put("durationMs", durationMs))
    }

    /**
     * Evaluates params.condition with evaluateComparison, where the operator defaults to equals. A
     * missing condition compares null with null, which is equal, so branch comes out true.
     */
    private fun executeBranch(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val condition = node.optJSONObject("params")?.optJSONObject("condition") ?: JSONObject()
        val left = operandValue(condition.optJSONObject("left"), outputs)
        val right = operandValue(condition.optJSONObject("right"), outputs)
        val operator = condition.optString("operator", "equals")
        return success(JSONObject().put("branch", evaluateComparison(left, right, operator)))
    }

    /**
     * Makes a three-way comparison of two scalar operands; objects and arrays are rejected up
     * front. valueType defaults to number when missing or blank. In number mode both sides go
     * through numberValue, so '10' against 9 gives 10 > 9. String mode compares the text forms,
     * where '10' < '9'. The raw compareTo result is clamped to -1, 0 or 1 so that result agrees
     * with the less, equal and greater flags.
     */
    private fun executeCompare(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val left = operandValue(params.optJSONObject("left"), outputs)
        val right = operandValue(params.optJSONObject("right"), outputs)
        val valueType = params.optString("valueType", "number").trim().lowercase(Locale.ROOT).ifBlank { "number" }
        if (isStructuredValue(left) || isStructuredValue(right)) {
            return failure("data.compare only supports string or number values; use data.length, data.arrayItem, or data.jsonGet first")
        }
        val result = when (valueType) {
            "number" -> {
                val leftNumber = numberValue(left)
                val rightNumber = numberValue(right)
                if (leftNumber == null || rightNumber == null) {
                    return failure("data.compare number mode requires numeric left/right values")
                }
                leftNumber.compareTo(rightNumber).coerceIn(-1, 1)
            }
            "string" -> comparableText(left).compareTo(comparableText(right)).coerceIn(-1, 1)
            else -> return failure("data.compare valueType must be number or string")
        }
        return success(
            JSONObject()
                .put("result", result)
                .put("less", result < 0)
                .put("equal", result == 0)
                .put("greater", result > 0)
                .put("left", jsonValue(left))
                .put("right", jsonValue(right))
                .put("valueType", valueType)
        )
    }

    /**
     * Builds an array from params.items. Each entry is either an operand, meaning an object with a
     * source key, resolved against outputs, or a plain JSON value copied as it is. An operand that
     * cannot be resolved contributes a null entry.
     */
    private fun executeDataArray(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val source = node.optJSONObject("params")?.optJSONArray("items") ?: JSONArray()
        val items = JSONArray()
        for (index in 0 until source.length()) {
            items.put(cloneJsonValue(operandArrayValue(source, index, outputs)))
        }
        return success(
            JSONObject()
                .put("items", items)
                .put("length", items.length())
        )
    }

    /**
     * Appends to a deep copy of the source array, so the upstream node's output is never modified;
     * the appended item is copied too.
     */
    private fun executeDataArrayAppend(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("array"), outputs)
        val array = source as? JSONArray ?: return failure("data.arrayAppend source is not an array")
        val items = cloneArray(array)
        items.put(cloneJsonValue(operandValue(params.optJSONObject("item"), outputs)))
        return success(
            JSONObject()
                .put("items", items)
                .put("length", items.length())
        )
    }

    /**
     * index may equal the array length, which appends at the end. A value outside 0..length, or a
     * non-integer such as 1.5, fails. Example: [a,b,c] with index 1 and item x gives [a,x,b,c].
     * The result is rebuilt element by element, so every element is a copy.
     */
    private fun executeDataArrayInsert(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("array"), outputs)
        val array = source as? JSONArray ?: return failure("data.arrayInsert source is not an array")
        val indexValue = operandValue(params.optJSONObject("index"), outputs)
        val index = integerValue(indexValue) ?: return failure("data.arrayInsert index is not numeric")
        if (index < 0 || index > array.length()) {
            return failure("data.arrayInsert index must be an integer from 0 to length: $index")
        }
        val items = JSONArray()
        for (itemIndex in 0 until index) {
            items.put(cloneJsonValue(array.opt(itemIndex)))
        }
        items.put(cloneJsonValue(operandValue(params.optJSONObject("item"), outputs)))
        for (itemIndex in index until array.length()) {
            items.put(cloneJsonValue(array.opt(itemIndex)))
        }
        return success(
            JSONObject()
                .put("items", items)
                .put("length", items.length())
                .put("index", index)
        )
    }

    /**
     * An index at or past the end is not an error: exists is false and item is omitted, while
     * length still reports the array size. Negative or fractional indexes fail, because
     * integerValue rejects numbers that are not whole.
     */
    private fun executeDataArrayItem(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("array"), outputs)
        val array = source as? JSONArray ?: return failure("data.arrayItem source is not an array")
        val index = integerValue(operandValue(params.optJSONObject("index"), outputs))
            ?: return failure("data.arrayItem index is not numeric")
        if (index < 0) {
            return failure("data.arrayItem index must be a non-negative integer: $index")
        }
        val data = JSONObject()
            .put("exists", index < array.length())
            .put("index", index)
            .put("length", array.length())
        if (index < array.length()) {
            data.put("item", cloneJsonValue(array.opt(index)))
        }
        return success(data)
    }

    /**
     * Copies every element except the one at index. An index past the end returns an unchanged
     * copy with exists=false and no removed key. Example: [a,b,c] with index 2 gives items [a,b],
     * length 2 and removed c.
     */
    private fun executeDataArrayRemove(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("array"), outputs)
        val array = source as? JSONArray ?: return failure("data.arrayRemove source is not an array")
        val index = integerValue(operandValue(params.optJSONObject("index"), outputs))
            ?: return failure("data.arrayRemove index is not numeric")
        if (index < 0) {
            return failure("data.arrayRemove index must be a non-negative integer: $index")
        }
        val removed = index < array.length()
        val items = JSONArray()
        var removedValue: Any? = null
        for (itemIndex in 0 until array.length()) {
            val item = array.opt(itemIndex)
            if (itemIndex == index) {
                removedValue = item
            } else {
                items.put(cloneJsonValue(item))
            }
        }
        return success(
            JSONObject()
                .put("items", items)
                .put("length", items.length())
                .put("index", index)
                .put("exists", removed)
                .also { data ->
                    if (removed) {
                        data.put("removed", cloneJsonValue(removedValue))
                    }
                }
        )
    }

    /**
     * Handles two kinds of source. For an array, it finds the first element whose serialized JSON
     * equals the search value, so 1 matches '1' but 1 does not match 1.0. Any other source is
     * compared as text with indexOf. An empty or null search then gives index 0 and found=true,
     * and a null source is searched as empty text.
     */
    private fun executeDataContains(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("value"), outputs)
        val search = operandValue(params.optJSONObject("search"), outputs)
        if (source is JSONArray) {
            var index = -1
            for (candidate in 0 until source.length()) {
                if (jsonEquals(source.opt(candidate), search)) {
                    index = candidate
                    break
                }
            }
            return success(
                JSONObject()
                    .put("found", index >= 0)
                    .put("index", index)
                    .put("value", cloneJsonValue(source))
                    .put("search", jsonValue(search))
                    .put("kind", "array")
            )
        }

        val text = comparableText(source)
        val needle = comparableText(search)
        val index = text.indexOf(needle)
        return success(
            JSONObject()
                .put("found", index >= 0)
                .put("index", index)
                .put("value", jsonValue(source))
                .put("search", jsonValue(search))
                .put("kind", "string")
        )
    }

    /**
     * Keeps the array elements for which every condition in params.conditions holds, tested by
     * matchesAllConditions with paths relative to each element. An empty conditions list keeps
     * everything, and a non-object entry in the list makes every element fail. sourceLength
     * reports the count before filtering.
     */
    private fun executeDataFilter(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("array"), outputs)
        val array = source as? JSONArray ?: return failure("data.filter source is not an array")
        val conditions = params.optJSONArray("conditions") ?: JSONArray()
        val items = JSONArray()
        for (index in 0 until array.length()) {
            val item = array.opt(index)
            if (matchesAllConditions(item, conditions, outputs)) {
                items.put(cloneJsonValue(item))
            }
        }
        return success(
            JSONObject()
                .put("items", items)
                .put("length", items.length())
                .put("sourceLength", array.length())
        )
    }

    /**
     * Sorts a copy of the array by a list of keys, each naming a field path, a direction and a
     * valueType. The comparator tries the keys in order and returns at the first one that differs,
     * so later keys only break ties. In number mode a missing or non-numeric value counts as 0.0;
     * in string mode it counts as empty text. Any direction other than desc sorts ascending.
     * sortWith is stable, so fully tied elements keep their input order.
     */
    private fun executeDataSort(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("array"), outputs)
        val array = source as? JSONArray ?: return failure("data.sort source is not an array")
        val keys = params.optJSONArray("keys") ?: JSONArray()
        if (keys.length() == 0) {
            return failure("data.sort requires keys or field")
        }
        // Elements are copied before sorting and again when written to the result, so neither the
        // source array nor its elements are shared.
        val items = (0 until array.length()).map { cloneJsonValue(array.opt(it)) }.toMutableList()
        items.sortWith { left, right ->
            for (index in 0 until keys.length()) {
                val key = keys.optJSONObject(index) ?: continue
                val field = key.optString("field")
                val direction = key.optString("direction", "asc")
                val type = key.optString("valueType", "string")
                val leftValue = readRelativePath(left, field).first
                val rightValue = readRelativePath(right, field).first
                val compared = if (type == "number") {
                    (numberValue(leftValue) ?: 0.0).compareTo(numberValue(rightValue) ?: 0.0)
                } else {
                    comparableText(leftValue).compareTo(comparableText(rightValue))
                }
                if (compared != 0) {
                    // Negating the result reverses only this key, so one sort can mix ascending
                    // and descending keys.
                    return@sortWith if (direction == "desc") -compared else compared
                }
            }
            0
        }
        val sorted = JSONArray()
        for (item in items) {
            sorted.put(cloneJsonValue(item))
        }
        return success(
            JSONObject()
                .put("items", sorted)
                .put("length", sorted.length())
        )
    }

    /**
     * Finds the first occurrence of the literal search string in the text operand, starting at
     * from, which is clamped to the text bounds. Example: text 'abcabc', search 'c' and from 4
     * give index 5. A from of -3 is treated as 0, and a from of 99 is treated as the text length,
     * which yields -1 for any non-empty search. A null source is searched as empty text.
     */
    private fun executeDataIndexOf(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val sourceValue = operandValue(params.optJSONObject("text"), outputs)
        if (isStructuredValue(sourceValue)) {
            return failure("data.indexOf text source must be a string, number, bool, or null")
        }
        val text = comparableText(sourceValue)
        val search = params.optString("search")
        if (search.isEmpty()) {
            return failure("data.indexOf search must not be empty")
        }
        val from = params.optInt("from", 0).coerceIn(0, text.length)
        val index = text.indexOf(search, startIndex = from)
        return success(
            JSONObject()
                .put("text", text)
                .put("search", search)
                .put("index", index)
                .put("found", index >= 0)
        )
    }

    /**
     * Reads a dot-separated path from an object or array operand through readRelativePath, where
     * numeric segments index arrays and '$' returns the whole source. exists tells a missing path
     * apart from one holding JSON null. value is omitted when the path is missing. It also stays
     * absent when the found value is null, because put with a null value stores nothing.
     */
    private fun executeDataJsonGet(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("json"), outputs)
        val path = params.optString("path").trim()
        if (path.isEmpty()) {
            return failure("data.jsonGet path is empty")
        }
        if (source !is JSONObject && source !is JSONArray) {
            return failure("data.jsonGet source is not JSON object or array")
        }

        val value = readRelativePath(source, path)
        val data = JSONObject()
            .put("exists", value.second)
            .put("path", path)
        if (value.second) {
            data.put("value", cloneJsonValue(value.first))
        }
        return success(data)
    }

    /**
     * Does the same lookup as data.jsonGet, but the source must be an object and the path must
     * point below it. '$' is refused even though readRelativePath would accept it. The source
     * check runs before the path checks, so a non-object source reports that error first.
     */
    private fun executeDataPick(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val source = operandValue(params.optJSONObject("value"), outputs)
        val path = params.optString("path").trim()
        if (source !is JSONObject) {
            return failure("data.pick source is not an object")
        }
        if (path.isEmpty()) {
            return failure("data.pick requires path")
        }
        if (path == "$") {
            return failure("data.pick path must name one field")
        }

        val value = readRelativePath(source, path)
        val data = JSONObject()
            .put("exists", value.second)
            .put("path", path)
        if (value.second) {
            data.put("value", cloneJsonValue(value.first))
        }
        return success(data)
    }

    /**
     * Counts array elements, object keys or string characters. Numbers, booleans and null are
     * refused rather than converted to text, and kind reports which of the three shapes was
     * measured.
     */
    private fun executeDataLength(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params")
        val value = operandValue(params?.optJSONObject("value"), outputs)
        val length = when (value) {
            is JSONArray -> value.length()
            is JSONObject -> value.length()
            is String -> value.length
            else -> return failure("data.length source must be an array, object, or string")
        }
        return success(
            JSONObject()
                .put("length", length)
                .put("kind", valueKind(value))
        )
    }

    /**
     * Builds one object from params.fields rows of {name, value operand}. Names are trimmed, and a
     * repeated name overwrites the earlier value. A value that resolves to null leaves its key
     * out, so fieldCount can be smaller than the number of rows.
     */
    private fun executeDataObject(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val fields = node.optJSONObject("params")?.optJSONArray("fields") ?: JSONArray()
        val value = JSONObject()
        for (index in 0 until fields.length()) {
            val field = fields.optJSONObject(index) ?: return failure("data.object field must be an object")
            val name = field.optString("name").trim()
            if (name.isBlank()) {
                return failure("data.object field name is empty")
            }
            value.put(name, cloneJsonValue(operandValue(field.optJSONObject("value"), outputs)))
        }
        return success(
            JSONObject()
                .put("value", value)
                .put("fieldCount", value.length())
        )
    }

    /**
     * Shallow-merges objects from left to right, so for a key found in several sources the last
     * one wins. Example: [{a:1,b:1},{b:2}] gives {a:1,b:2}. Entries may be operands or inline
     * objects. Any entry that does not resolve to an object fails the whole merge.
     */
    private fun executeDataMerge(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val objects = node.optJSONObject("params")?.optJSONArray("objects") ?: JSONArray()
        val value = JSONObject()
        for (index in 0 until objects.length()) {
            val source = operandArrayValue(objects, index, outputs)
            if (source !is JSONObject) {
                return failure("data.merge source is not an object")
            }
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                value.put(key, cloneJsonValue(source.opt(key)))
            }
        }
        return success(
            JSONObject()
                .put("value", value)
                .put("fieldCount", value.length())
        )
    }

    /**
     * Applies params.operations to the input text one at a time, each step working on the previous
     * step's result. matched starts true and is overwritten by each beforeText, afterText,
     * betweenText or regexExtract step, so it reflects only the last such step. A failed
     * extraction sets the text to empty, and later steps run on that empty text. An unknown
     * operation type or an invalid regex fails the whole node.
     */
    private fun executeDataText(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        var text = comparableText(operandValue(params.optJSONObject("input"), outputs))
        var matched = true
        val operations = params.optJSONArray("operations") ?: JSONArray()
        for (index in 0 until operations.length()) {
            val operation = operations.optJSONObject(index) ?: return failure("data.text operation must be an object")
            when (operation.optString("type").trim()) {
                "replace" -> {
                    val pattern = operation.optString("pattern")
                    val replacement = operation.optString("replacement")
                    // In regex mode the replacement string follows Regex.replace rules, so $1
                    // refers to group 1 and backslashes escape. In literal mode every occurrence
                    // of the pattern is replaced as plain text.
                    text = if (operation.optBoolean("regex", false)) {
                        try {
                            Regex(pattern).replace(text, replacement)
                        } catch (error: Exception) {
                            return failure("data.text replace regex is invalid: ${error.message ?: error.javaClass.simpleName}")
                        }
                    } else {
                        text.replace(pattern, replacement)
                    }
                }
                "trim" -> text = text.trim()
                "slice" -> {
                    // start and end may be operand objects or plain numbers, and a missing end
                    // means the text length. Negative positions count from the end, as
                    // normalizedSliceIndex defines. Example: 'hello' with start -3 and no end
                    // gives start 2, end 5 and text 'llo'. A start or end that is not a whole
                    // number falls back to 0 or to the length. An end that is not after start
                    // gives empty text instead of throwing.
                    val startValue = if (operation.opt("start") is JSONObject) {
                        operandValue(operation.optJSONObject("start"), outputs)
                    } else {
                        operation.optInt("start", 0)
                    }
                    val endValue = if (operation.opt("end") is JSONObject) {
                        operandValue(operation.optJSONObject("end"), outputs)
                    } else if (operation.has("end")) {
                        operation.optInt("end")
                    } else {
                        text.length
                    }
                    val start = normalizedSliceIndex(integerValue(startValue) ?: 0, text.length)
                    val end = normalizedSliceIndex(integerValue(endValue) ?: text.length, text.length)
                    text = if (end > start) text.substring(start, end) else ""
                }
                "beforeText" -> {
                    val delimiter = operation.optString("delimiter")
                    if (delimiter.isEmpty()) return failure("data.text beforeText delimiter is required")
                    val position = text.indexOf(delimiter)
                    matched = position >= 0
                    text = if (position >= 0) text.substring(0, position) else ""
                }
                "afterText" -> {
                    val delimiter = operation.optString("delimiter")
                    if (delimiter.isEmpty()) return failure("data.text afterText delimiter is required")
                    val position = text.indexOf(delimiter)
                    matched = position >= 0
                    text = if (position >= 0) text.substring(position + delimiter.length) else ""
                }
                "betweenText" -> {
                    val startDelimiter = operation.optString("startDelimiter")
                    val endDelimiter = operation.optString("endDelimiter")
                    if (startDelimiter.isEmpty() || endDelimiter.isEmpty()) {
                        return failure("data.text betweenText delimiters are required")
                    }
                    // The end delimiter is searched for only after the content following the start
                    // delimiter begins. Example: '[a][b]' with '[' and ']' gives 'a'. If either
                    // delimiter is missing, matched is false and the text becomes empty.
                    val start = text.indexOf(startDelimiter)
                    val contentStart = if (start >= 0) start + startDelimiter.length else -1
                    val end = if (contentStart >= 0) text.indexOf(endDelimiter, contentStart) else -1
                    matched = end >= 0
                    text = if (matched) text.substring(contentStart, end) else ""
                }
                "regexExtract" -> {
                    // Uses only the first match. group defaults to 0, the whole match, and a group
                    // that did not take part in the match yields empty text. Any exception from
                    // compiling the pattern or reading the group is reported as this failure.
                    val pattern = operation.optString("pattern")
                    val group = operation.optInt("group", 0)
                    try {
                        val matcher = Pattern.compile(pattern).matcher(text)
                        matched = matcher.find()
                        text = if (matched) matcher.group(group) ?: "" else ""
                    } catch (error: Exception) {
                        return failure("data.text regexExtract pattern is invalid: ${error.message ?: error.javaClass.simpleName}")
                    }
                }
                "toUpper", "upper" -> text = text.uppercase(Locale.ROOT)
                "toLower", "lower" -> text = text.lowercase(Locale.ROOT)
                else -> return failure("Unsupported data.text operation: ${operation.optString("type").trim()}")
            }
        }
        return success(
            JSONObject()
                .put("text", text)
                .put("length", text.length)
                .put("matched", matched)
        )
    }

    /**
     * Fills {name} placeholders in the template from params.values rows. Row names must be
     * letters, digits or underscores, and each must be unique; each value is turned into text
     * first, with null becoming empty. Example: template 'Hi {user}, {n} new' with user=Ann and
     * n=3 gives 'Hi Ann, 3 new'. Values that no placeholder uses are ignored.
     */
    private fun executeDataTextTemplate(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val format = params.optString("template")
        val values = params.optJSONArray("values") ?: JSONArray()
        val byName = LinkedHashMap<String, String>()
        for (index in 0 until values.length()) {
            val value = values.optJSONObject(index) ?: return failure("data.textTemplate value row must be an object")
            val name = value.optString("name").trim()
            if (!Regex("^[A-Za-z0-9_]+$").matches(name)) {
                return failure("data.textTemplate value name is invalid: $name")
            }
            if (byName.containsKey(name)) {
                return failure("data.textTemplate duplicate value name: $name")
            }
            val operand = value.optJSONObject("value")
            byName[name] = comparableText(operandValue(operand, outputs))
        }

        val builder = StringBuilder()
        var index = 0
        val missingNames = mutableListOf<String>()
        while (index < format.length) {
            val character = format[index]
            // Braces cannot be escaped. A closing brace seen outside a placeholder fails at once,
            // because the branch below consumes each placeholder whole, up to its own closing
            // brace.
            if (character == '}') {
                return failure("data.textTemplate has a stray closing brace")
            }
            if (character != '{') {
                builder.append(character)
                index += 1
                continue
            }
            // A placeholder ends at the next '}', so '{a{b}' yields the name 'a{b', which then
            // fails the name check.
            val end = format.indexOf('}', startIndex = index + 1)
            if (end < 0) {
                return failure("data.textTemplate has an unclosed placeholder")
            }
            val name = format.substring(index + 1, end)
            if (!Regex("^[A-Za-z0-9_]+$").matches(name)) {
                return failure("data.textTemplate placeholder name is invalid: $name")
            }
            val replacement = byName[name]
            if (replacement == null) {
                // Unknown placeholders are collected rather than failing at once, so a single
                // failure lists every missing name, comma-separated.
                missingNames += name
            } else {
                builder.append(replacement)
            }
            index = end + 1
        }
        if (missingNames.isNotEmpty()) {
            return failure("data.textTemplate missing values: ${missingNames.joinToString(",")}")
        }
        val text = builder.toString()
        return success(JSONObject().put("text", text).put("length", text.length))
    }

    /**
     * Produces the flow's outputs in one of two modes. Object mode is chosen by outputMode=object,
     * or by a blank mode with outputObject present and no outputs; it copies every key of an
     * object operand. Otherwise outputs maps each name to a row whose value operand is resolved.
     * In both modes names must be non-blank and free of dots, because a dotted key could not be
     * addressed by the dot-split paths in valueAtPath.
     */
    private fun executeFlowOutput(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val outputMode = params.optString("outputMode").trim()
        val resolvedOutputs = JSONObject()
        if (
            outputMode == "object" ||
            (outputMode.isBlank() && params.has("outputObject") && !params.has("outputs"))
        ) {
            val outputObject = operandValue(params.optJSONObject("outputObject"), outputs)
                ?: return failure("flow.output outputObject must resolve to an object")
            if (outputObject !is JSONObject) {
                return failure("flow.output outputObject must resolve to an object")
            }
            val objectKeys = outputObject.keys()
            while (objectKeys.hasNext()) {
                val name = objectKeys.next()
                if (name.isBlank() || name.contains(".")) {
                    return failure("flow.output object field name is invalid: $name")
                }
                resolvedOutputs.put(name, cloneJsonValue(outputObject.opt(name)))
            }
        } else {
            val outputValues = params.optJSONObject("outputs") ?: return failure("flow.output outputs must be an object")
            val keys = outputValues.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                if (name.isBlank() || name.contains(".")) {
                    return failure("flow.output mapping name must not contain dot: $name")
                }
                val row = outputValues.optJSONObject(name) ?: return failure("flow.output mapping must be an object")
                resolvedOutputs.put(name, cloneJsonValue(operandValue(row.optJSONObject("value"), outputs)))
            }
        }
        // A mapping whose value resolves to null is dropped by put, so outputs made only of null
        // values also fail here.
        if (resolvedOutputs.length() == 0) {
            return failure("flow.output outputs must contain at least one mapping")
        }
        return success(JSONObject().put("outputs", resolvedOutputs))
    }

    /**
     * Returns only metadata about the file as an artifact: path, name, guessed MIME type and size.
     * The contents are not read. A blank path, a missing bundle root or a path resolving outside
     * the bundle all fail here through resolveBundleFile.
     */
    private fun executeFileRead(node: JSONObject): JSONObject {
        val path = node.optJSONObject("params")?.optString("path")?.trim().orEmpty()
        val file = resolveBundleFile(path) ?: return failure("file.read path is not available in bundle: $path")
        if (!file.isFile) {
            return failure("file.read path is not a file: $path")
        }
        return success(JSONObject().put("artifact", artifactJson(file)))
    }

    /**
     * Looks up the asset id in the bundle's profile.json and returns its file as an artifact
     * tagged with the id. A missing profile, unreadable JSON, an unknown id or a path outside the
     * bundle all give the same not-available failure.
     */
    private fun executeAssetTemplate(node: JSONObject): JSONObject {
        val assetId = node.optJSONObject("params")?.optString("assetId")?.trim().orEmpty()
        if (assetId.isBlank()) {
            return failure("asset.template assetId is empty")
        }
        val file = resolveProfileAssetFile(assetId)
            ?: return failure("asset.template asset is not available in bundle: $assetId")
        if (!file.isFile) {
            return failure("asset.template path is not a file: $assetId")
        }
        val artifact = artifactJson(file).put("assetId", assetId)
        return success(JSONObject().put("artifact", artifact))
    }

    /**
     * Reads a bundle file as text and, depending on format, also parses it; format auto picks
     * json, csv or tsv by file extension and text otherwise. Every result carries text, lines and
     * length, plus empty headers, empty rows and a null json, which the matching branch then
     * fills. value holds the parsed form. An explicit unknown format fails only after the file has
     * been read.
     */
    private fun executeFileLoad(node: JSONObject): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val path = params.optString("path").trim()
        val file = resolveBundleFile(path) ?: return failure("file.load path is not available in bundle: $path")
        if (!file.isFile) {
            return failure("file.load path is not a file: $path")
        }
        val text = try {
            // Kotlin's readText decodes as UTF-8 unless told otherwise.
            file.readText()
        } catch (error: Exception) {
            return failure("file.load failed to read file: ${error.message ?: error.javaClass.simpleName}")
        }
        val format = resolvedFileLoadFormat(params.optString("format", "auto"), file.name)
        val data = JSONObject()
            .put("path", file.absolutePath)
            .put("fileName", file.name)
            .put("format", format)
            .put("text", text)
            .put("lines", JSONArray(text.lines()))
            .put("length", text.length)
            .put("headers", JSONArray())
            .put("rows", JSONArray())
            .put("json", JSONObject.NULL)
        when (format) {
            "json" -> {
                val parsed = parseJsonOrNull(text)
                // parseJsonOrNull also returns JSON null for empty text, so an empty .json file
                // fails here rather than loading as null.
                if (parsed == JSONObject.NULL) {
                    return failure("file.load json parse failed: ${file.name}")
                }
                data.put("json", cloneJsonValue(parsed))
                data.put("value", cloneJsonValue(parsed))
            }
            "text" -> data.put("value", text)
            "csv", "tsv" -> {
                // The first non-empty line gives the headers and each later line becomes an object
                // keyed by them, so the rows serve as the value too.
                val table = parseDelimitedTable(text, if (format == "csv") ',' else '\t')
                data.put("headers", table.first)
                data.put("rows", table.second)
                data.put("value", table.second)
            }
            else -> return failure("file.load format is unsupported: $format")
        }
        return success(data)
    }

    /**
     * Stores a deep copy, so later changes to the source node's output cannot reach the variable.
     * A value that resolves to null is kept as a null entry, so var.get still reports exists=true
     * with a JSON null value.
     */
    private fun executeVarSet(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val name = params.optString("name").trim()
        if (name.isBlank()) {
            return failure("var.set name is empty")
        }
        val value = cloneJsonValue(operandValue(params.optJSONObject("value"), outputs))
        variables[name] = value
        return success(JSONObject().put("name", name).put("value", jsonValue(value)))
    }

    private fun executeVarGet(node: JSONObject): JSONObject {
        val name = node.optJSONObject("params")?.optString("name")?.trim().orEmpty()
        if (name.isBlank()) {
            return failure("var.get name is empty")
        }
        val exists = variables.containsKey(name)
        val data = JSONObject().put("name", name).put("exists", exists)
        if (exists) {
            data.put("value", jsonValue(variables[name]))
        }
        return success(data)
    }

    /**
     * Adds delta to the current value and stores the sum as a Double. When the variable is missing
     * or not numeric, counting starts from initialValue. Example: a first call with defaults gives
     * previousValue 0 and value 1; the next call gives 1 and 2. A variable holding the text '5'
     * counts on from 5, because numberValue parses text.
     */
    private fun executeVarCounter(node: JSONObject): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val name = params.optString("name", "counter").trim()
        if (name.isBlank()) {
            return failure("var.counter name is empty")
        }
        val initialValue = params.optDouble("initialValue", 0.0)
        val delta = params.optDouble("delta", 1.0)
        val previous = numberValue(variables[name]) ?: initialValue
        val next = previous + delta
        variables[name] = next
        return success(
            JSONObject()
                .put("name", name)
                .put("previousValue", previous)
                .put("delta", delta)
                .put("value", next)
        )
    }

    /**
     * Writes one key into the JSON file for the scope under storageRoot/storage, using the scope
     * as the file name. The canonical-path check rejects scopes such as '../x' that would land
     * outside that folder. The whole file is read, updated and rewritten with two-space
     * indentation. A file that cannot be parsed is read as empty, so after this write it holds
     * just the new key. A null value is stored as JSON null.
     */
    private fun executeStorageSet(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val scope = params.optString("scope", "profile").ifBlank { "profile" }
        val key = comparableText(operandValue(params.optJSONObject("key"), outputs)).trim()
        if (key.isBlank()) {
            return failure("storage.set key is empty")
        }
        val value = cloneJsonValue(operandValue(params.optJSONObject("value"), outputs))
        val file = storageFile(scope)
        if (!isInsideStorageDirectory(file)) {
            return failure("storage.set scope is invalid: $scope")
        }
        val storage = readStorageJson(file)
        storage.put(key, jsonValue(value))
        // mkdirs creates the storage folder, and any subfolders named in the scope, before the
        // write.
        file.parentFile?.mkdirs()
        file.writeText(storage.toString(2))
        return success(
            JSONObject()
                .put("stored", true)
                .put("value", jsonValue(value))
                .put("key", key)
                .put("scope", scope)
        )
    }

    /**
     * Reads one key from the same scope file that storage.set writes. A missing file or key gives
     * exists=false with no value. A stored JSON null gives exists=true with the value omitted.
     */
    private fun executeStorageGet(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val scope = params.optString("scope", "profile").ifBlank { "profile" }
        val key = comparableText(operandValue(params.optJSONObject("key"), outputs)).trim()
        if (key.isBlank()) {
            return failure("storage.get key is empty")
        }
        val scopeFile = storageFile(scope)
        if (!isInsideStorageDirectory(scopeFile)) {
            return failure("storage.get scope is invalid: $scope")
        }
        val storage = readStorageJson(scopeFile)
        val exists = storage.has(key)
        val data = JSONObject().put("exists", exists).put("key", key).put("scope", scope)
        if (exists) {
            data.put("value", cloneJsonValue(storage.opt(key)))
        }
        return success(data)
    }

    /**
     * Reports the bridge's current text with its length; empty is true for an empty clipboard.
     */
    private fun executeClipboardGet(): JSONObject {
        val bridge = clipboardBridge ?: return failure("clipboard.get bridge is unavailable")
        val text = bridge.text
        return success(JSONObject().put("text", text).put("length", text.length).put("empty", text.isEmpty()))
    }

    /**
     * textValue wins over text whenever the key is present, even if it resolves to null, which
     * sets the clipboard to empty text.
     */
    private fun executeClipboardSet(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val bridge = clipboardBridge ?: return failure("clipboard.set bridge is unavailable")
        val params = node.optJSONObject("params") ?: JSONObject()
        val text = if (params.has("textValue")) {
            comparableText(operandValue(params.optJSONObject("textValue"), outputs))
        } else {
            params.optString("text")
        }
        bridge.text = text
        return success(JSONObject().put("text", text).put("length", text.length))
    }

    /**
     * Needs both the clipboard and a connected accessibility service. The pasted text comes from
     * textValue, then text, then whatever the clipboard already holds.
     */
    private fun executeClipboardPaste(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val clipboard = clipboardBridge ?: return failure("clipboard.paste bridge is unavailable")
        val bridge = accessibilityBridge ?: return failure("clipboard.paste accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("clipboard.paste requires enabled Orbit Accessibility Service")
        }

        val params = node.optJSONObject("params") ?: JSONObject()
        val text = when {
            params.has("textValue") -> comparableText(operandValue(params.optJSONObject("textValue"), outputs))
            params.has("text") -> params.optString("text")
            else -> clipboard.text
        }
        // A given text is written to the clipboard before the paste, so the paste inserts it; with
        // no text param the clipboard is left as it was.
        if (params.has("textValue") || params.has("text")) {
            clipboard.text = text
        }
        if (!bridge.paste()) {
            return failure("clipboard.paste failed because no editable focused field is available")
        }
        return success(JSONObject().put("pasted", true).put("text", text).put("length", text.length))
    }

    /**
     * Maps the direction to the node type for error messages and to the command name in the
     * result. Any direction other than 'up' is treated as down.
     */
    private fun executeVolume(direction: String): JSONObject {
        val type = if (direction == "up") "device.volumeUp" else "device.volumeDown"
        val controller = volumeController ?: return failure("$type controller is unavailable")
        if (!controller.adjust(direction)) {
            return failure("$type failed")
        }
        return success(JSONObject().put("command", if (direction == "up") "volumeUp" else "volumeDown"))
    }

    /**
     * Checks method, url, bodyType and timeout on the calling thread, then runs the network call
     * on a worker. The method is upper-cased and defaults to GET. timeoutMs defaults to 10,000 and
     * is raised to at least 1. A blank url fails here; a malformed one fails later, when URL
     * parses it inside the worker.
     */
    private fun executeHttpRequest(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val method = params.optString("method", "GET").ifBlank { "GET" }.uppercase(Locale.US)
        val urlText = params.optString("url").trim()
        if (urlText.isBlank()) {
            return failure("http.request url is empty")
        }
        val bodyType = params.optString("bodyType", "none").lowercase(Locale.US).ifBlank { "none" }
        if (bodyType !in setOf("none", "json", "text", "multipart")) {
            return failure("http.request bodyType is unsupported: $bodyType")
        }
        val timeoutMs = params.optInt("timeoutMs", 10_000).coerceAtLeast(1)
        return runHttpRequestOnWorker(timeoutMs) {
            executeHttpRequestNetwork(
                params = params,
                outputs = outputs,
                method = method,
                urlText = urlText,
                bodyType = bodyType,
                timeoutMs = timeoutMs,
            )
        }
    }

    /**
     * Runs block on a new thread and waits up to timeoutMs plus one second. The connection applies
     * timeoutMs separately to connecting and to reading, so a slow server can use up this wait.
     * The worker is then interrupted and the node fails with a timeout, and anything the worker
     * still produces is ignored. A thrown error, or a block that leaves no result, also becomes a
     * failure.
     */
    private fun runHttpRequestOnWorker(timeoutMs: Int, block: () -> JSONObject): JSONObject {
        var result: JSONObject? = null
        var error: Throwable? = null
        val worker = Thread {
            try {
                result = block()
            } catch (thrown: Throwable) {
                error = thrown
            }
        }
        worker.name = "OrbitAgentHttpRequest"
        worker.start()
        worker.join(timeoutMs + 1_000L)
        if (worker.isAlive) {
            worker.interrupt()
            return failure("http.request timed out after ${timeoutMs}ms")
        }
        val failed = error
        if (failed != null) {
            return failure("http.request failed: ${failed.message ?: failed.javaClass.simpleName}")
        }
        return result ?: failure("http.request failed: no response")
    }

    /**
     * Sends the request and disconnects even when writing the body or reading the response throws.
     * Any status still yields success, with ok true only for 2xx. json holds the parsed body, or
     * JSON null. request.partCount counts the configured multipart parts whatever the body type.
     */
    private fun executeHttpRequestNetwork(
        params: JSONObject,
        outputs: Map<String, JSONObject>,
        method: String,
        urlText: String,
        bodyType: String,
        timeoutMs: Int,
    ): JSONObject {
        return try {
            val connection = URL(urlText).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            applyHeaders(connection, params.opt("headers"))
            val statusCode: Int
            val responseHeaders: JSONObject
            val bodyText = try {
                writeRequestBody(connection, bodyType, params, outputs)
                statusCode = connection.responseCode
                responseHeaders = responseHeaders(connection)
                // Statuses 200 to 399 are read from the input stream and all others from the error
                // stream, which may be absent.
                val stream = if (statusCode in 200..399) connection.inputStream else connection.errorStream
                // use closes the reader after reading, and a null stream gives empty text through
                // orEmpty.
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } finally {
                connection.disconnect()
            }
            success(
                JSONObject()
                    .put("ok", statusCode in 200..299)
                    .put("statusCode", statusCode)
                    .put("headers", responseHeaders)
                    .put("bodyText", bodyText)
                    .put("json", parseJsonOrNull(bodyText))
                    .put("method", method)
                    .put("url", urlText)
                    .put(
                        "request",
                        JSONObject()
                            .put("bodyType", bodyType)
                            .put("partCount", params.optJSONArray("parts")?.length() ?: 0)
                    )
            )
        } catch (error: Exception) {
            failure("http.request failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Types text through the accessibility bridge into the focused editable field. textValue wins
     * over text when it is present. A false result from the bridge means no editable field had
     * focus.
     */
    private fun executeInputText(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val bridge = accessibilityBridge ?: return failure("input.text accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("input.text requires enabled Orbit Accessibility Service")
        }
        val params = node.optJSONObject("params") ?: JSONObject()
        val text = if (params.has("textValue")) {
            comparableText(operandValue(params.optJSONObject("textValue"), outputs))
        } else {
            params.optString("text")
        }
        if (!bridge.inputText(text)) {
            return failure("input.text failed because no editable focused field is available")
        }
        return success(JSONObject().put("text", text))
    }

    /**
     * Turns one key press into a bridge action; separate down and up phases are refused. Anything
     * the branches below do not handle fails. phase is reported as press when it is blank.
     */
    private fun executeInputKey(node: JSONObject): JSONObject {
        val bridge = accessibilityBridge ?: return failure("input.key accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("input.key requires enabled Orbit Accessibility Service")
        }
        val params = node.optJSONObject("params") ?: JSONObject()
        val keyCode = params.optInt("keyCode", 0)
        val text = params.optString("text")
        val phase = params.optString("phase")
        if (phase == "down" || phase == "up") {
            return failure("input.key phase=$phase is not supported on Android Agent")
        }

        val handled = when {
            // The checks run in order. Carriage-return text, or either of the first two listed key
            // codes, calls imeEnter; because this comes before the general text branch, '\r' is
            // never appended. The next code calls the global back action, any other non-empty text
            // is appended, and keyCode 0x20 with no text appends a space.
            text == "\r" || keyCode == 0x01000004 || keyCode == 0x01000005 -> bridge.imeEnter()
            keyCode == 0x01000000 -> bridge.globalAction("back")
            text.isNotEmpty() -> bridge.appendText(text)
            keyCode == 0x20 -> bridge.appendText(" ")
            else -> false
        }
        if (!handled) {
            return failure("input.key only supports printable text, Enter, and Escape/Back on Android Agent")
        }
        return success(
            JSONObject()
                .put("keyCode", keyCode)
                .put("text", text)
                .put("phase", phase.ifBlank { "press" })
        )
    }

    /**
     * Shared by the home, back, taskList and sleep nodes. The action name is passed to the bridge
     * as it is and put into the device.<action> messages.
     */
    private fun executeGlobalAction(action: String): JSONObject {
        val bridge = accessibilityBridge ?: return failure("device.$action accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("device.$action requires enabled Orbit Accessibility Service")
        }
        if (!bridge.globalAction(action)) {
            return failure("device.$action failed")
        }
        return success(JSONObject().put("action", action))
    }

    /**
     * Both start-recording node types run this. The command is reported as startRecordingToPhone
     * whichever type ran, with the recorder's return value as deviceFile.
     */
    private fun executeStartRecording(): JSONObject {
        val recorder = phoneScreenRecorder ?: return failure("screen recording recorder is unavailable")
        return try {
            success(
                JSONObject()
                    .put("command", "startRecordingToPhone")
                    .put("deviceFile", recorder.startRecording())
            )
        } catch (error: Exception) {
            failure("screen recording start failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Shared by both stop-recording node types, mirroring the start handler.
     */
    private fun executeStopRecording(): JSONObject {
        val recorder = phoneScreenRecorder ?: return failure("screen recording recorder is unavailable")
        return try {
            success(
                JSONObject()
                    .put("command", "stopRecordingToPhone")
                    .put("deviceFile", recorder.stopRecording())
            )
        } catch (error: Exception) {
            failure("screen recording stop failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * The saver's return value is reported as deviceFile.
     */
    private fun executeScreenshotToPhone(): JSONObject {
        val saver = phoneScreenshotSaver ?: return failure("device.screenshotToPhone phone screenshot saver is unavailable")
        return try {
            success(
                JSONObject()
                    .put("command", "screenshotToPhone")
                    .put("deviceFile", saver.saveScreenshot())
            )
        } catch (error: Exception) {
            failure("device.screenshotToPhone failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Loads a bundled macro profile by id or name and hands it to the shared playback controller
     * along with waitUntilFinished, which defaults to true. Errors from reading or playing become
     * failures. eventCount is the length of the profile's events array, or 0 when there is none.
     * profileId and profileName in the result prefer the values stored in the file.
     */
    private fun executeMacroPlay(node: JSONObject): JSONObject {
        val bridge = accessibilityBridge ?: return failure("macro.play accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("macro.play requires enabled Orbit Accessibility Service")
        }
        val params = node.optJSONObject("params") ?: JSONObject()
        val profileId = params.optString("profileId").trim()
        val profileName = params.optString("profileName").trim()
        val file = resolveMacroProfileFile(profileId, profileName)
            ?: return failure("macro.play profile is not bundled: $profileId")
        val profile = try {
            JSONObject(file.readText())
        } catch (error: Exception) {
            return failure("macro.play profile cannot be read: ${error.message ?: error.javaClass.simpleName}")
        }
        val waitUntilFinished = params.optBoolean("waitUntilFinished", true)
        return try {
            macroPlayback.play(profile, bridge, waitUntilFinished, log)
            success(
                JSONObject()
                    .put("profileId", profile.optString("id", profileId))
                    .put("profileName", profile.optString("name", profileName))
                    .put("waitUntilFinished", waitUntilFinished)
                    .put("eventCount", profile.optJSONArray("events")?.length() ?: 0)
            )
        } catch (error: Exception) {
            failure("macro.play failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Stops through the same controller that macro.play uses, and always reports stopped=true
     * whether or not a macro was running.
     */
    private fun executeMacroStop(): JSONObject {
        macroPlayback.stop()
        return success(JSONObject().put("type", "macro.stop").put("stopped", true))
    }

    /**
     * Looks in assets/macros under the bundle root. A file named <profileId>.json is tried first.
     * Otherwise every .json file there is parsed, and the first whose id equals profileId, or
     * whose name equals profileName, is returned; files that do not parse are skipped. When
     * several files match, the winner depends on listFiles order, which Java does not fix.
     */
    private fun resolveMacroProfileFile(profileId: String, profileName: String): File? {
        val root = bundleRoot ?: return null
        val directory = File(root, "assets/macros")
        if (!directory.isDirectory) {
            return null
        }
        if (profileId.isNotBlank()) {
            val direct = File(directory, "$profileId.json")
            if (direct.isFile) {
                return direct
            }
        }
        // return@forEach skips only the unparseable file, while the plain returns leave the whole
        // function with the match.
        directory.listFiles { file -> file.isFile && file.extension == "json" }?.forEach { file ->
            val profile = try {
                JSONObject(file.readText())
            } catch (_: Exception) {
                return@forEach
            }
            if (profileId.isNotBlank() && profile.optString("id") == profileId) {
                return file
            }
            if (profileName.isNotBlank() && profile.optString("name") == profileName) {
                return file
            }
        }
        return null
    }

    /**
     * Taps or long-presses at a point given as screen ratios from 0 to 1, taken from
     * resolvePointerPosition. pressMs defaults to 120 ms for a tap and 1,000 ms for a long press,
     * and is raised to at least 1.
     */
    private fun executePointerPress(node: JSONObject, outputs: Map<String, JSONObject>, kind: String): JSONObject {
        val bridge = accessibilityBridge ?: return failure("pointer.$kind accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("pointer.$kind requires enabled Orbit Accessibility Service")
        }
        val params = node.optJSONObject("params") ?: JSONObject()
        val position = resolvePointerPosition(params, outputs)
            ?: return failure("pointer.$kind requires a valid screen-ratio position")
        val defaultPressMs = if (kind == "longPress") 1_000L else 120L
        val pressMs = params.optLong("pressMs", defaultPressMs).coerceAtLeast(1L)
        if (!bridge.tap(position.first, position.second, pressMs)) {
            return failure("pointer.$kind gesture failed")
        }
        return success(
            JSONObject()
                .put("position", pointJson(position))
                .put("pressMs", pressMs)
        )
    }

    /**
     * Swipe and drag use the same gesture call and differ only in default duration, 500 ms and
     * 1,000 ms. Both points need x and y and are clamped to 0..1. Unlike taps, they cannot be
     * taken from another node's output.
     */
    private fun executePointerMove(node: JSONObject, kind: String): JSONObject {
        val bridge = accessibilityBridge ?: return failure("pointer.$kind accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("pointer.$kind requires enabled Orbit Accessibility Service")
        }
        val params = node.optJSONObject("params") ?: JSONObject()
        val from = pointFromJson(params.optJSONObject("from"))
            ?: return failure("pointer.$kind requires valid from point")
        val to = pointFromJson(params.optJSONObject("to"))
            ?: return failure("pointer.$kind requires valid to point")
        val defaultDurationMs = if (kind == "drag") 1_000L else 500L
        val durationMs = params.optLong("durationMs", defaultDurationMs).coerceAtLeast(1L)
        if (!bridge.swipe(from.first, from.second, to.first, to.second, durationMs)) {
            return failure("pointer.$kind gesture failed")
        }
        return success(
            JSONObject()
                .put("from", pointJson(from))
                .put("to", pointJson(to))
                .put("durationMs", durationMs)
        )
    }

    /**
     * Returns the bridge's parsed list of on-screen elements as it is, together with its length.
     */
    private fun executeUiParse(): JSONObject {
        val bridge = accessibilityBridge ?: return failure("ui.parse accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("ui.parse requires enabled Orbit Accessibility Service")
        }
        val items = bridge.parseUi()
        return success(JSONObject().put("items", items).put("length", items.length()))
    }

    /**
     * Parses the screen once and keeps copies of the elements that satisfy every selector
     * condition, skipping entries that are not objects. With no conditions, every element is
     * returned. sourceLength is the count before filtering.
     */
    private fun executeUiFind(node: JSONObject): JSONObject {
        val bridge = accessibilityBridge ?: return failure("ui.find accessibility service is unavailable")
        if (!bridge.isConnected) {
            return failure("ui.find requires enabled Orbit Accessibility Service")
        }
        val selector = node.optJSONObject("params")?.optJSONObject("selector") ?: JSONObject()
        val conditions = selector.optJSONArray("conditions") ?: JSONArray()
        val source = bridge.parseUi()
        val items = JSONArray()
        for (index in 0 until source.length()) {
            val item = source.optJSONObject(index) ?: continue
            if (matchesUiSelector(item, conditions)) {
                items.put(cloneJsonValue(item))
            }
        }
        return success(
            JSONObject()
                .put("items", items)
                .put("length", items.length())
                .put("sourceLength", source.length())
        )
    }

    /**
     * The region defaults to the whole screen: x and y of 0 with width and height of 1. The
     * provider's returned artifact becomes the data.
     */
    private fun executeVisionCapture(node: JSONObject): JSONObject {
        val roi = node.optJSONObject("params")?.optJSONObject("roi")
            ?: JSONObject("{\"x\":0,\"y\":0,\"width\":1,\"height\":1}")
        val provider = screenCaptureProvider ?: return failure("vision.capture screen capture provider is unavailable")
        return try {
            success(JSONObject().put("artifact", provider.capture(roi)))
        } catch (error: Exception) {
            failure("vision.capture failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Detection passes the whole node to its collaborator and returns the collaborator's result
     * unchanged as this node's envelope; only exceptions are wrapped here.
     */
    private fun executeVisionDetect(node: JSONObject): JSONObject {
        val detector = objectDetector ?: return failure("vision.detect object detector is unavailable")
        return try {
            detector.detect(node)
        } catch (error: Exception) {
            failure("vision.detect failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Template matching follows the same pass-through pattern as detection.
     */
    private fun executeVisionMatch(node: JSONObject): JSONObject {
        val matcher = templateMatcher ?: return failure("vision.match template matcher is unavailable")
        return try {
            matcher.match(node)
        } catch (error: Exception) {
            failure("vision.match failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * OCR follows the same pass-through pattern as detection.
     */
    private fun executeVisionOcr(node: JSONObject): JSONObject {
        val recognizer = ocrRecognizer ?: return failure("vision.ocr recognizer is unavailable")
        return try {
            recognizer.recognize(node)
        } catch (error: Exception) {
            failure("vision.ocr failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Builds an analysis request from the instruction plus either an image artifact or text. For
     * llm.imageAnalyze the image operand must resolve to an object, and the text is sent empty.
     * For llm.textAnalyze the text must be non-blank after trimming, and no image is sent.
     * outputFields passes through unchanged, and the analyzer's result is returned as the
     * envelope.
     */
    private fun executeLlmAnalyze(node: JSONObject, outputs: Map<String, JSONObject>): JSONObject {
        val analyzer = llmAnalyzer ?: return failure("${node.optString("type")} analyzer is unavailable")
        val params = node.optJSONObject("params") ?: JSONObject()
        val type = node.optString("type")
        val instruction = params.optString("instruction").trim()
        if (instruction.isBlank()) {
            return failure("$type instruction is empty")
        }
        val outputFields = params.optJSONArray("outputFields") ?: JSONArray()
        val request = if (type == "llm.imageAnalyze") {
            val image = operandValue(params.optJSONObject("image"), outputs) as? JSONObject
                ?: return failure("llm.imageAnalyze image must resolve to an artifact object")
            LlmAnalyzeRequest(type, instruction, "", image, outputFields)
        } else {
            val inputText = comparableText(operandValue(params.optJSONObject("textToAnalyze"), outputs)).trim()
            if (inputText.isBlank()) {
                return failure("llm.textAnalyze textToAnalyze is empty")
            }
            LlmAnalyzeRequest(type, instruction, inputText, null, outputFields)
        }
        return try {
            analyzer.analyze(request)
        } catch (error: Exception) {
            failure("$type failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * positionFrom, when present, takes precedence over a literal position. It reads a value from
     * an earlier node's output at a path and turns it into a point, anchored at the centre unless
     * an anchor is given. A missing node or an unusable value gives null, which the caller reports
     * as an invalid position.
     */
    private fun resolvePointerPosition(
        params: JSONObject,
        outputs: Map<String, JSONObject>,
    ): Pair<Double, Double>? {
        val positionFrom = params.optJSONObject("positionFrom")
        if (positionFrom != null) {
            val output = outputs[positionFrom.optString("nodeId")] ?: return null
            val value = valueAtPath(output, positionFrom.optString("path"))
            val anchor = positionFrom.optJSONObject("anchor")
                ?: JSONObject().put("x", 0.5).put("y", 0.5)
            return pointFromJsonValue(value, anchor)
        }
        return pointFromJson(params.optJSONObject("position"))
    }

    /**
     * Accepts a bare point {x,y}; a rectangle {x,y,width,height}, where the anchor picks a spot
     * inside it; an object with center; or one with rect, handled recursively. Example: a
     * rectangle with x 0.2, y 0.4, width 0.2 and height 0.1 and the default anchor gives (0.3,
     * 0.45). An object with x and y but only one of width or height falls through to center and
     * rect.
     */
    private fun pointFromJsonValue(value: Any?, anchor: JSONObject): Pair<Double, Double>? {
        if (value !is JSONObject) {
            return null
        }
        if (value.has("x") && value.has("y") && !value.has("width") && !value.has("height")) {
            return pointFromJson(value)
        }
        if (value.has("x") && value.has("y") && value.has("width") && value.has("height")) {
            val x = value.optDouble("x") + value.optDouble("width") * anchor.optDouble("x", 0.5)
            val y = value.optDouble("y") + value.optDouble("height") * anchor.optDouble("y", 0.5)
            return Pair(x.coerceIn(0.0, 1.0), y.coerceIn(0.0, 1.0))
        }
        val center = value.optJSONObject("center")
        if (center != null) {
            return pointFromJson(center)
        }
        val rect = value.optJSONObject("rect") ?: return null
        return pointFromJsonValue(rect, anchor)
    }

    /**
     * Both coordinates must be present. Each is clamped to 0..1, so 1.4 becomes 1.0 and -0.2
     * becomes 0.0.
     */
    private fun pointFromJson(point: JSONObject?): Pair<Double, Double>? {
        if (point == null || !point.has("x") || !point.has("y")) {
            return null
        }
        return Pair(point.optDouble("x").coerceIn(0.0, 1.0), point.optDouble("y").coerceIn(0.0, 1.0))
    }

    private fun pointJson(point: Pair<Double, Double>): JSONObject {
        return JSONObject()
            .put("x", point.first)
            .put("y", point.second)
    }

    /**
     * An element passes only when every condition holds; an empty list passes every element, and a
     * condition that is not an object fails them all. field defaults to text, and the operator is
     * read from op, then operator, then defaults to equals. contains and equals ignore case, and
     * any other operator is treated as equals.
     */
    private fun matchesUiSelector(item: JSONObject, conditions: JSONArray): Boolean {
        for (index in 0 until conditions.length()) {
            val condition = conditions.optJSONObject(index) ?: return false
            val field = condition.optString("field").ifBlank { "text" }
            val operator = condition.optString("op", condition.optString("operator", "equals"))
            // exists requires the field to be present, not JSON null and non-empty as text, so an
            // empty-string field counts as not existing.
            val exists = item.has(field) && item.opt(field) != JSONObject.NULL &&
                comparableText(item.opt(field)).isNotEmpty()
            val actual = comparableText(item.opt(field))
            val expected = condition.optString("value")

            val matches = when (operator) {
                "exists" -> exists
                "notExists" -> !exists
                "contains" -> actual.contains(expected, ignoreCase = true)
                else -> actual.equals(expected, ignoreCase = true)
            }
            if (!matches) {
                return false
            }
        }
        return true
    }

    /**
     * Resolves an operand object. Source literal returns a copy of value. Source nodeOutput reads
     * path from the named node's whole envelope, so reaching a payload needs a path starting with
     * data, such as data.items.0. A blank path returns the whole envelope. Missing nodes, missing
     * paths, JSON null and any other source all become Kotlin null.
     */
    private fun operandValue(operand: JSONObject?, outputs: Map<String, JSONObject>): Any? {
        if (operand == null) {
            return null
        }
        return when (operand.optString("source")) {
            "literal" -> cloneJsonValue(operand.opt("value"))
            "nodeOutput" -> {
                val output = outputs[operand.optString("nodeId")] ?: return null
                cloneJsonValue(valueAtPath(output, operand.optString("path")))
            }
            else -> null
        }
    }

    /**
     * Array entries count as operands only when they are objects carrying a source key; other
     * objects and scalars are taken literally.
     */
    private fun operandArrayValue(array: JSONArray, index: Int, outputs: Map<String, JSONObject>): Any? {
        val value = array.opt(index)
        return if (value is JSONObject && value.has("source")) {
            operandValue(value, outputs)
        } else {
            cloneJsonValue(value)
        }
    }

    /**
     * A lenient path walk used for operands: segments split on dots, numeric segments index
     * arrays, and any miss simply yields null. Example: path data.items.1.name on
     * {data:{items:[{},{name:'b'}]}} gives 'b', while data.items.x gives null. A JSON null at the
     * end is returned as Kotlin null.
     */
    private fun valueAtPath(root: Any?, path: String): Any? {
        if (path.isBlank()) {
            return root
        }
        var current = root
        for (part in path.split(".")) {
            current = when (current) {
                is JSONObject -> current.opt(part)
                is JSONArray -> {
                    val index = part.toIntOrNull()
                    if (index != null) current.opt(index) else null
                }
                else -> null
            }
        }
        return if (current == JSONObject.NULL) null else current
    }

    /**
     * A strict path walk that returns the value together with whether the path exists, so callers
     * can tell a missing field from one holding JSON null. A blank path or '$' means the root.
     * Array segments must be integers within bounds. Stepping into a scalar or a null ends the
     * walk as missing.
     */
    private fun readRelativePath(root: Any?, path: String): Pair<Any?, Boolean> {
        if (path.isBlank() || path == "$") {
            return root to true
        }
        var current = root
        for (part in path.split(".")) {
            when (current) {
                is JSONObject -> {
                    if (!current.has(part)) {
                        return null to false
                    }
                    current = current.opt(part)
                }
                is JSONArray -> {
                    val index = part.toIntOrNull() ?: return null to false
                    if (index !in 0 until current.length()) {
                        return null to false
                    }
                    current = current.opt(index)
                }
                else -> return null to false
            }
        }
        return (if (current == JSONObject.NULL) null else current) to true
    }

    /**
     * Tests one item against all conditions and stops at the first failure. field is a path
     * relative to the item, and a blank field means the item itself. exists and notExists look
     * only at whether the path exists. Numeric operators are false when either side is not a
     * number. Text operators use comparableText, so null counts as empty. Unknown operators fall
     * back to equality of serialized JSON.
     */
    private fun matchesAllConditions(
        item: Any?,
        conditions: JSONArray,
        outputs: Map<String, JSONObject>,
    ): Boolean {
        for (index in 0 until conditions.length()) {
            val condition = conditions.optJSONObject(index) ?: return false
            val path = condition.optString("field")
            val (left, exists) = readRelativePath(item, path)
            val operator = condition.optString("operator", "equals")
            if (operator == "exists") {
                if (!exists) {
                    return false
                }
                continue
            }
            if (operator == "notExists") {
                if (exists) {
                    return false
                }
                continue
            }

            val right = if (condition.has("value")) {
                val rawRight = condition.opt("value")
                // The right side is value, resolved against outputs only when it is an operand, or
                // search when value is absent. Plain objects are compared literally.
                if (rawRight is JSONObject && rawRight.has("source")) operandValue(rawRight, outputs) else rawRight
            } else {
                condition.opt("search")
            }
            val matched = when (operator) {
                "<", "lessThan" -> compareNumbers(left, right, LessThan)
                ">", "greaterThan" -> compareNumbers(left, right, GreaterThan)
                "<=", "lessOrEqual" -> compareNumbers(left, right, LessOrEqual)
                ">=", "greaterOrEqual" -> compareNumbers(left, right, GreaterOrEqual)
                "contains" -> comparableText(left).contains(comparableText(right))
                "startsWith" -> comparableText(left).startsWith(comparableText(right))
                "endsWith" -> comparableText(left).endsWith(comparableText(right))
                "isEmpty" -> comparableText(left).isEmpty()
                "isNotEmpty" -> comparableText(left).isNotEmpty()
                "notContains" -> !comparableText(left).contains(comparableText(right))
                "!=", "notEquals" -> !jsonEquals(left, right)
                else -> jsonEquals(left, right)
            }
            if (!matched) {
                return false
            }
        }
        return true
    }

    /**
     * Picks the operator for flow.branch; anything not listed, including a missing operator, means
     * equals. Numeric comparisons are false unless both sides parse as numbers, so '5' < 10 is
     * true but 'a' < 10 is false.
     */
    private fun evaluateComparison(left: Any?, right: Any?, operator: String): Boolean {
        return when (operator) {
            "!=", "notEquals" -> !jsonEquals(left, right)
            "<", "lessThan" -> compareNumbers(left, right, LessThan)
            ">", "greaterThan" -> compareNumbers(left, right, GreaterThan)
            "<=", "lessOrEqual" -> compareNumbers(left, right, LessOrEqual)
            ">=", "greaterOrEqual" -> compareNumbers(left, right, GreaterOrEqual)
            else -> jsonEquals(left, right)
        }
    }

    /**
     * Headers may be a list of {name or key, value} rows, where blank names are skipped, or a
     * plain object whose values are converted to text; any other shape adds no headers.
     * setRequestProperty replaces earlier values, so a later duplicate name wins. The Content-Type
     * that writeRequestBody sets afterwards overrides one given here.
     */
    private fun applyHeaders(connection: HttpURLConnection, headersValue: Any?) {
        when (headersValue) {
            is JSONArray -> {
                for (index in 0 until headersValue.length()) {
                    val row = headersValue.optJSONObject(index) ?: continue
                    val name = row.optString("name", row.optString("key")).trim()
                    val value = row.optString("value")
                    if (name.isNotBlank()) {
                        connection.setRequestProperty(name, value)
                    }
                }
            }
            is JSONObject -> {
                val names = headersValue.keys()
                while (names.hasNext()) {
                    val name = names.next()
                    connection.setRequestProperty(name, comparableText(headersValue.opt(name)))
                }
            }
        }
    }

    /**
     * Writes the body for the chosen type; none writes nothing and leaves output disabled. In
     * multipart mode each part is written in order. Artifact parts stream the file at the
     * artifact's path, with the file name and MIME type taken from the part, or else from the
     * artifact. Other parts write their value as text.
     */
    private fun writeRequestBody(
        connection: HttpURLConnection,
        bodyType: String,
        params: JSONObject,
        outputs: Map<String, JSONObject>,
    ) {
        if (bodyType == "none") {
            return
        }
        connection.doOutput = true
        if (bodyType == "multipart") {
            // A random UUID in the boundary makes a clash with part contents unlikely.
            val boundary = "----Orbit${UUID.randomUUID()}"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { output ->
                val parts = params.optJSONArray("parts") ?: JSONArray()
                for (index in 0 until parts.length()) {
                    val part = parts.optJSONObject(index) ?: continue
                    val name = part.optString("name")
                    output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                    if (part.optString("type") == "artifact") {
                        val artifact = operandValue(part.optJSONObject("artifact"), outputs) as? JSONObject
                            ?: continue
                        val file = File(artifact.optString("path"))
                        val fileName = part.optString("fileName").ifBlank { artifact.optString("fileName", file.name) }
                        val mimeType = part.optString("mimeType").ifBlank { artifact.optString("mimeType", "application/octet-stream") }
                        output.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
                        output.write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
                        // The file is streamed straight into the request rather than loaded into
                        // memory; a missing file throws, which fails the whole request.
                        FileInputStream(file).use { input -> input.copyTo(output) }
                        output.write("\r\n".toByteArray(Charsets.UTF_8))
                    } else {
                        val partValue = part.opt("value")
                        val value = if (partValue is JSONObject && partValue.has("source")) {
                            comparableText(operandValue(partValue, outputs))
                        } else {
                            comparableText(partValue)
                        }
                        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
                        output.write(value.toByteArray(Charsets.UTF_8))
                        output.write("\r\n".toByteArray(Charsets.UTF_8))
                    }
                }
                output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            return
        }

        // bodyValue is used when it is set and not null. Text mode sends its text form, while json
        // mode wraps it as {"value": ...}, so a literal 5 becomes {"value":5}. Without bodyValue
        // the body string is sent as it is, or empty when it is absent.
        val bodyText = if (params.has("bodyValue") && params.opt("bodyValue") != JSONObject.NULL) {
            val value = operandValue(params.optJSONObject("bodyValue"), outputs)
            if (bodyType == "text") comparableText(value) else JSONObject().put("value", jsonValue(value)).toString()
        } else {
            params.optString("body")
        }
        connection.setRequestProperty("Content-Type", if (bodyType == "json") "application/json" else "text/plain; charset=utf-8")
        connection.outputStream.use { output -> output.write(bodyText.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * Collects response headers into one object. The status line, which HttpURLConnection lists
     * under a null name, is dropped, and repeated headers are joined with commas.
     */
    private fun responseHeaders(connection: HttpURLConnection): JSONObject {
        val headers = JSONObject()
        for ((name, values) in connection.headerFields) {
            if (name != null && values.isNotEmpty()) {
                headers.put(name, values.joinToString(","))
            }
        }
        return headers
    }

    /**
     * Describes a file without reading it. The MIME type is guessed from the file name, falling
     * back to application/octet-stream.
     */
    private fun artifactJson(file: File): JSONObject {
        return JSONObject()
            .put("path", file.absolutePath)
            .put("fileName", file.name)
            .put("mimeType", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            .put("sizeBytes", file.length())
    }

    /**
     * Reads profile.json at the bundle root on every call and takes the first asset whose id
     * matches. Its path, or templatePath when path is blank, is resolved inside the bundle.
     */
    private fun resolveProfileAssetFile(assetId: String): File? {
        val root = bundleRoot ?: return null
        val profileFile = File(root, "profile.json")
        if (!profileFile.isFile) {
            return null
        }
        val profile = try {
            JSONObject(profileFile.readText())
        } catch (_: Exception) {
            return null
        }
        val assets = profile.optJSONArray("assets") ?: return null
        for (index in 0 until assets.length()) {
            val asset = assets.optJSONObject(index) ?: continue
            if (asset.optString("id") == assetId) {
                val relativePath = asset.optString("path").ifBlank { asset.optString("templatePath") }
                return resolveBundleFile(relativePath)
            }
        }
        return null
    }

    /**
     * Relative paths are joined to the bundle root, while absolute ones are used as given. Both
     * are canonicalized, so '..' segments and links are resolved before the check. The result must
     * be the root itself or lie under it. Example: with root /b, 'x/../y.txt' resolves to /b/y.txt
     * and is kept, while '../z' resolves outside and gives null. The added separator stops a
     * sibling such as /bx from passing as inside /b.
     */
    private fun resolveBundleFile(path: String): File? {
        val root = bundleRoot ?: return null
        if (path.isBlank()) {
            return null
        }
        val requested = File(path).let { file -> if (file.isAbsolute) file else File(root, path) }
        val rootPath = root.canonicalFile.absolutePath
        val resolved = requested.canonicalFile
        if (resolved.absolutePath != rootPath && !resolved.absolutePath.startsWith(rootPath + File.separator)) {
            return null
        }
        return resolved
    }

    /**
     * An explicit format is returned lower-cased even if it is unsupported, leaving
     * executeFileLoad to reject it. auto picks by extension without regard to case and defaults to
     * text, so 'DATA.CSV' loads as csv.
     */
    private fun resolvedFileLoadFormat(format: String, fileName: String): String {
        val normalized = format.trim().lowercase(Locale.US).ifBlank { "auto" }
        if (normalized != "auto") {
            return normalized
        }
        return when (fileName.substringAfterLast('.', "").lowercase(Locale.US)) {
            "json" -> "json"
            "csv" -> "csv"
            "tsv" -> "tsv"
            else -> "text"
        }
    }

    /**
     * The text is split into lines and empty lines are dropped, so a quoted value cannot span
     * lines. Rows shorter than the header get empty strings for the missing cells, extra cells are
     * dropped, and a repeated header name keeps the later cell.
     */
    private fun parseDelimitedTable(text: String, delimiter: Char): Pair<JSONArray, JSONArray> {
        val lines = text.lines().filter { it.isNotEmpty() }
        if (lines.isEmpty()) {
            return JSONArray() to JSONArray()
        }
        val headers = parseDelimitedLine(lines.first(), delimiter)
        val headerArray = JSONArray(headers)
        val rows = JSONArray()
        for (lineIndex in 1 until lines.size) {
            val values = parseDelimitedLine(lines[lineIndex], delimiter)
            val row = JSONObject()
            headers.forEachIndexed { index, header ->
                row.put(header, values.getOrNull(index).orEmpty())
            }
            rows.put(row)
        }
        return headerArray to rows
    }

    /**
     * Splits one line on the delimiter wherever it is outside double quotes. Inside quotes a
     * doubled quote becomes a single quote; other quote characters are not kept. Example with ',':
     * a,"b,c","x""y" gives [a, b,c, x"y]. A trailing delimiter adds a final empty value, and an
     * empty line yields one empty value.
     */
    private fun parseDelimitedLine(line: String, delimiter: Char): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < line.length) {
            val character = line[index]
            when {
                character == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    current.append('"')
                    index += 1
                }
                character == '"' -> inQuotes = !inQuotes
                character == delimiter && !inQuotes -> {
                    values += current.toString()
                    current.clear()
                }
                else -> current.append(character)
            }
            index += 1
        }
        values += current.toString()
        return values
    }

    /**
     * The scope names the file directly, with blank meaning profile. Without storageRoot the
     * folder is relative to the process's working directory.
     */
    private fun storageFile(scope: String): File {
        val root = storageRoot ?: File(".")
        return File(File(root, "storage"), "${scope.ifBlank { "profile" }}.json")
    }

    /**
     * Canonicalizes the file path so that dot segments in the scope are resolved. The file must
     * sit strictly below the storage folder, and the added separator stops a sibling folder that
     * shares the prefix from passing.
     */
    private fun isInsideStorageDirectory(file: File): Boolean {
        val basePath = File(storageRoot ?: File("."), "storage").canonicalFile.absolutePath
        val resolvedPath = file.canonicalFile.absolutePath
        return resolvedPath.startsWith(basePath + File.separator)
    }

    /**
     * A missing file, or one that does not parse as a JSON object, reads as an empty object.
     */
    private fun readStorageJson(file: File): JSONObject {
        if (!file.exists()) {
            return JSONObject()
        }
        return try {
            JSONObject(file.readText())
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Parses the trimmed text as an array when it starts with '[', otherwise as an object. Empty
     * or unparseable text gives JSON null rather than an exception, so a bare scalar body such as
     * 42 also gives null.
     */
    private fun parseJsonOrNull(text: String): Any {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return JSONObject.NULL
        }
        return try {
            if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed)
        } catch (_: Exception) {
            JSONObject.NULL
        }
    }

    /**
     * Both sides must convert through numberValue; if either fails, the result is false whatever
     * the comparator.
     */
    private fun compareNumbers(
        left: Any?,
        right: Any?,
        comparator: (Double, Double) -> Boolean,
    ): Boolean {
        val leftNumber = numberValue(left) ?: return false
        val rightNumber = numberValue(right) ?: return false
        return comparator(leftNumber, rightNumber)
    }

    /**
     * Numbers convert directly. Everything else is parsed from its trimmed text, so ' 3.5 ' gives
     * 3.5, while true, objects and arrays give null.
     */
    private fun numberValue(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble()
            else -> comparableText(value).trim().toDoubleOrNull()
        }
    }

    /**
     * Accepts only whole numbers within Int range: 4.0 and '4' give 4, 4.5 gives null, and 1e10
     * gives null because toInt saturates and no longer equals the original.
     */
    private fun integerValue(value: Any?): Int? {
        val number = numberValue(value) ?: return null
        val integer = number.toInt()
        return if (number == integer.toDouble()) integer else null
    }

    /**
     * Kotlin null and JSON null both become empty text. Everything else uses toString, so objects
     * and arrays become their JSON text and 2.0 becomes '2.0'.
     */
    private fun comparableText(value: Any?): String {
        return if (value == null || value == JSONObject.NULL) "" else value.toString()
    }

    /**
     * Negative indexes count from the end, and the result is clamped to 0..length. Example with
     * length 5: -2 gives 3, -9 gives 0 and 7 gives 5.
     */
    private fun normalizedSliceIndex(index: Int, length: Int): Int {
        val resolved = if (index < 0) length + index else index
        return resolved.coerceIn(0, length)
    }

    private fun isStructuredValue(value: Any?): Boolean {
        return value is JSONObject || value is JSONArray
    }

    /**
     * Names a value's JSON kind, with Kotlin null and JSON null both reported as null.
     */
    private fun valueKind(value: Any?): String {
        return when (value) {
            is JSONArray -> "array"
            is JSONObject -> "object"
            is String -> "string"
            is Number -> "number"
            is Boolean -> "bool"
            null, JSONObject.NULL -> "null"
            else -> "value"
        }
    }

    /**
     * Prepares a value for put by copying structured values and turning null into JSON null, since
     * put with a Kotlin null would remove the key instead.
     */
    private fun jsonValue(value: Any?): Any {
        return cloneJsonValue(value) ?: JSONObject.NULL
    }

    /**
     * Deep-copies objects and arrays by serializing and reparsing them, so results never share
     * mutable structure with upstream outputs. Scalars are returned as they are, and JSON null
     * becomes Kotlin null.
     */
    private fun cloneJsonValue(value: Any?): Any? {
        return when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> JSONObject(value.toString())
            is JSONArray -> JSONArray(value.toString())
            else -> value
        }
    }

    private fun cloneArray(array: JSONArray): JSONArray {
        return JSONArray(array.toString())
    }

    /**
     * Compares by serialized JSON text, so 1 equals '1' and null equals JSON null, but 1 differs
     * from 1.0 and 'a' differs from 'A'.
     */
    private fun jsonEquals(left: Any?, right: Any?): Boolean {
        return jsonValue(left).toString() == jsonValue(right).toString()
    }

    /**
     * Builds the success envelope: success=true with the handler's payload under data, which is
     * what operand paths starting with data reach.
     */
    private fun success(data: JSONObject): JSONObject {
        return JSONObject()
            .put("success", true)
            .put("data", data)
    }

    /**
     * Builds the failure envelope: success=false with the text under error.message. Handlers
     * return it instead of throwing, and publishAutomationOverlay treats it as a cue to clear the
     * overlay.
     */
    private fun failure(message: String): JSONObject {
        return JSONObject()
            .put("success", false)
            .put("error", JSONObject().put("message", message))
    }
}
