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
