package com.dallatec.agent

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null, after logging to the sink, when no bundle can be resolved. No run log is created
 * in that case.
 */
fun prepareFlowRuntimeRun(
    flowStore: FlowBundleStore,
    runLogStore: RunLogStore,
    flowBundleId: String,
    requestedRunId: String?,
    runtimeLogSink: (String) -> Unit
): PreparedFlowRuntimeRun? {
    // A blank id selects the active bundle. Otherwise the id must match a listed flow exactly.
    val flowBundle = if (flowBundleId.isBlank()) {
        flowStore.importActiveBundleForRun()
    } else {
        flowStore.listFlows().firstOrNull { it.flowBundleId == flowBundleId }
    }
    if (flowBundle == null) {
        runtimeLogSink("active flow missing")
        return null
    }
    // A blank requested id counts as absent, so a new run log entry is created for the bundle.
    val runId = requestedRunId?.takeIf { it.isNotBlank() } ?: runLogStore.createRun(flowBundle).runId
    return PreparedFlowRuntimeRun(flowBundle, runId)
}

fun executePreparedFlowRun(
    flowStore: FlowBundleStore,
    runLogStore: RunLogStore,
    preparedRun: PreparedFlowRuntimeRun,
    appLauncher: AppLauncher,
    appForceStopper: AppForceStopper? = null,
    screenCaptureProvider: ScreenCaptureProvider? = null,
    objectDetector: ObjectDetector? = null,
    templateMatcher: TemplateMatcher? = null,
    llmAnalyzer: LlmAnalyzer? = null,
    speechSpeaker: SpeechSpeaker? = null,
    ocrRecognizer: OcrRecognizer? = null,
    storageRoot: File? = null,
    clipboardBridge: ClipboardBridge? = null,
    accessibilityBridge: AccessibilityBridge? = null,
    phoneScreenshotSaver: PhoneScreenshotSaver? = null,
    phoneScreenRecorder: PhoneScreenRecorder? = null,
    volumeController: VolumeController? = null,
    automationOverlayBridge: AutomationOverlayBridge? = null,
    licenseGate: AgentLicenseGate = FreeOnlyAgentLicenseGate,
    flowIdOverride: String? = null,
    finishRun: Boolean = true,
    shouldStop: () -> Boolean = { false },
    runtimeLogSink: (String) -> Unit
): FlowRunResult {
    // Both files are parsed before the license check, so malformed JSON throws here instead of
    // producing a failed run.
    val profile = JSONObject(flowStore.profileFile(preparedRun.flowSummary.flowBundleId).readText())
    val manifest = JSONObject(flowStore.manifestFile(preparedRun.flowSummary.flowBundleId).readText())
    // A blank override falls back to the bundle's default flow.
    val flowId = flowIdOverride?.takeIf { it.isNotBlank() } ?: preparedRun.flowSummary.defaultFlowId
    val logger = { message: String ->
        runtimeLogSink(message)
        runLogStore.append(
            preparedRun.runId,
            JSONObject().put("level", "info").put("message", message)
        )
    }
    val licenseResult = licenseGate.ensureRunnable(
        AgentLicenseGateRequest(
            bundleDir = flowStore.bundleDir(preparedRun.flowSummary.flowBundleId),
            manifest = manifest,
            profile = profile,
            flowBundleId = preparedRun.flowSummary.flowBundleId
        )
    )
    if (!licenseResult.success) {
        // A null or blank gate message is replaced by a fixed text, so the log and the result
        // always carry a reason.
        val failMessage = licenseResult.reason.takeUnless { it.isNullOrBlank() }
            ?: "Premium authorization failed."
        runtimeLogSink(failMessage)
        runLogStore.append(
            preparedRun.runId,
            JSONObject().put("level", "error").put("message", failMessage)
        )
        // When finishRun is false the run stays open and the caller must finish it.
        if (finishRun) {
            runLogStore.finishRun(preparedRun.runId, "failed")
        }
        return FlowRunResult(
            success = false,
            executedNodeIds = emptyList(),
            errorMessage = failMessage
        )
    }
    logger("loaded profile=${preparedRun.flowSummary.profileName} flow=$flowId")
    // Detector, matcher and OCR defaults are built only when the capture provider is also a
    // ScreenFrameProvider; otherwise they stay null. The LLM analyzer always gets a default.
    val resolvedObjectDetector = objectDetector ?: (screenCaptureProvider as? ScreenFrameProvider)?.let { frameProvider ->
        AndroidYoloObjectDetector(
            bundleDir = flowStore.bundleDir(preparedRun.flowSummary.flowBundleId),
            screenFrameProvider = frameProvider
        )
    }
    val bundleRoot = flowStore.bundleDir(preparedRun.flowSummary.flowBundleId)
    val runner = FlowRunner(
        NodeExecutors(
            log = { message ->
                logger(message)
            },
            appLauncher = appLauncher,
            appForceStopper = appForceStopper,
            screenCaptureProvider = screenCaptureProvider,
            objectDetector = resolvedObjectDetector,
            templateMatcher = templateMatcher ?: (screenCaptureProvider as? ScreenFrameProvider)?.let { frameProvider ->
                AndroidTemplateMatcher(
                    bundleDir = bundleRoot,
                    screenFrameProvider = frameProvider
                )
            },
            llmAnalyzer = llmAnalyzer ?: AndroidLlmAnalyzer(bundleRoot),
            speechSpeaker = speechSpeaker,
            ocrRecognizer = ocrRecognizer ?: (screenCaptureProvider as? ScreenFrameProvider)?.let { frameProvider ->
                AndroidOcrRecognizer(frameProvider)
            },
            storageRoot = storageRoot,
            clipboardBridge = clipboardBridge,
            accessibilityBridge = accessibilityBridge,
            phoneScreenshotSaver = phoneScreenshotSaver,
            phoneScreenRecorder = phoneScreenRecorder,
            volumeController = volumeController,
            automationOverlayBridge = automationOverlayBridge,
            bundleRoot = bundleRoot
        ),
        shouldStop = shouldStop
    )
    val result = runner.run(profile, flowId)
    val executedText = result.executedNodeIds.joinToString(" -> ")
    // shouldStop is checked again after the run, so a stop requested late still marks the run
    // stopped.
    val stopped = shouldStop() || result.stopped
    if (stopped) {
        logger("run stopped nodes=$executedText")
    } else {
        logger("run success=${result.success} nodes=$executedText")
    }
    // A stopped run is not logged as an error even if it reports failure.
    if (!result.success && !stopped) {
        runLogStore.append(
            preparedRun.runId,
            JSONObject().put("level", "error").put("message", result.errorMessage)
        )
    }
    if (finishRun) {
        runLogStore.finishRun(
            preparedRun.runId,
            when {
                // Stopped takes precedence over success when choosing the final status.
                stopped -> "stopped"
                result.success -> "success"
                else -> "failed"
            }
        )
    }
    return result
}

fun profileUsesAnyNodeType(
    profile: JSONObject,
    nodeTypes: List<String>
): Boolean {
    val flows = profile.optJSONArray("flows") ?: return false
    repeat(flows.length()) { flowIndex ->
        val nodes = flows.optJSONObject(flowIndex)?.optJSONArray("nodes") ?: return@repeat
        repeat(nodes.length()) { nodeIndex ->
            val type = nodes.optJSONObject(nodeIndex)?.optString("type")
            // Returns on the first matching node. Non-object flows and nodes are skipped.
            if (type in nodeTypes) return true
        }
    }
    return false
}
