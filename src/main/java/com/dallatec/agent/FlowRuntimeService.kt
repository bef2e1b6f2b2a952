package com.dallatec.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Runs one flow on a worker thread while holding a foreground notification. The action
 * com.dallatec.agent.STOP_FLOW only raises the stop flag of its runId; FlowRunner sees it at its
 * next check.
 */
class FlowRuntimeService : Service() {
    companion object {
        private const val TAG = "FlowRuntimeService"
        private const val CHANNEL_ID = "flow_runtime"
        private const val NOTIFICATION_ID = 4101
        private const val ACTION_STOP_FLOW = "com.dallatec.agent.STOP_FLOW"

        // Run ids whose stop was requested; process-wide, so a stop reaches the worker of any
        // service instance.
        private val stopRequestedRunIds = ConcurrentHashMap.newKeySet<String>()

        /**
         * Prepares and executes one run with every implementation the app has. Returns null when
         * the bundle is missing.
         */
        internal fun runFlow(
            context: Context,
            flowBundleId: String,
            runId: String?,
            shouldStop: () -> Boolean = { false },
        ): FlowRunResult? {
            val automationRoot = File(context.filesDir, "automation")
            val flowStore = FlowBundleStore(automationRoot)
            val runLogStore = RunLogStore(automationRoot)
            val logSink: (String) -> Unit = { message -> Log.i(TAG, message) }
            val preparedRun = prepareFlowRuntimeRun(flowStore, runLogStore, flowBundleId, runId, logSink)
                ?: return null
            val screenCaptureProvider = AndroidScreenCaptureProvider(context)
            val accessibilityService = AgentAccessibilityService.instance
            return executePreparedFlowRun(
                flowStore = flowStore,
                runLogStore = runLogStore,
                preparedRun = preparedRun,
                appLauncher = AndroidAppLauncher(context),
                appForceStopper = AndroidAppForceStopper(context),
                screenCaptureProvider = screenCaptureProvider,
                speechSpeaker = AndroidSpeechSpeaker(context),
                storageRoot = automationRoot,
                clipboardBridge = AndroidClipboardBridge(context),
                accessibilityBridge = accessibilityService,
                phoneScreenshotSaver = AndroidPhoneScreenshotSaver(context, screenCaptureProvider),
                phoneScreenRecorder = AndroidPhoneScreenRecorder(context),
                volumeController = AndroidVolumeController(context),
                automationOverlayBridge = accessibilityService,
                licenseGate = AndroidAgentLicenseManager(automationRoot),
                shouldStop = shouldStop,
                runtimeLogSink = logSink,
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val runId = intent?.getStringExtra("runId").orEmpty()
        if (intent?.action == ACTION_STOP_FLOW) {
            if (runId.isNotBlank()) {
                stopRequestedRunIds += runId
            }
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, buildNotification(runId))
        val flowBundleId = intent?.getStringExtra("flowBundleId").orEmpty()
        Thread({ runOnWorker(flowBundleId, runId) }, "FlowRuntimeWorker").start()
        return START_NOT_STICKY
    }

    private fun runOnWorker(flowBundleId: String, runId: String) {
        // A missing bundle or a thrown error ends the run failed instead of crashing the process.
        val failureMessage = try {
            if (runFlow(this, flowBundleId, runId, shouldStop = { runId in stopRequestedRunIds }) == null) {
                "active flow missing"
            } else {
                null
            }
        } catch (error: Throwable) {
            Log.e(TAG, "flow run failed", error)
            error.message ?: error.javaClass.simpleName
        }
        if (failureMessage != null) {
            failRun(runId, failureMessage)
        }
        stopRequestedRunIds -= runId
        AgentRunCoordinator.finish(runId)
        stopSelf()
    }

    // Only a run still open is marked failed, so a stop already recorded is kept.
    private fun failRun(runId: String, message: String) {
        val runLogStore = RunLogStore(File(filesDir, "automation"))
        if (runLogStore.runSummary(runId)?.status != "running") return
        runLogStore.append(runId, JSONObject().put("level", "error").put("message", message))
        runLogStore.finishRun(runId, "failed")
    }

    private fun buildNotification(runId: String): Notification {
        val text = getString(R.string.notification_flow_running)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping reopens MainActivity on this run's log through onNewIntent.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("runId", runId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
    }
}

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
