/*
 * Hosts the agent's whole UI in one activity. It switches between a tab screen, a run log page and
 * a permissions page by rebuilding the content view on every change. refreshCurrentScreen picks
 * the page from the state: a current run id first, then the permissions flag, then the selected
 * tab. Lifecycle callbacks and user actions call it after changing that state. A running run's log
 * re-renders on a 500 ms handler loop, and every render cancels the queued refresh first, so at
 * most one is pending. Starting a run creates a log record and checks AgentRunCoordinator before
 * handing the flow to a foreground service.
 */
package com.dallatec.agent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.json.JSONObject

class MainActivity : Activity(), AgentNavigator {
    companion object {
        /**
         * Request code that onActivityResult matches to recognise the screen-capture permission
         * result; results for any other code are ignored.
         */
        private const val REQUEST_SCREEN_CAPTURE = 4001
    }

    /**
     * Both stores are lazy because filesDir cannot be read before the activity is attached, and
     * both use the same automation directory.
     */
    private val flowStore by lazy {
        FlowBundleStore(File(filesDir, "automation"))
    }

    private val runLogStore by lazy {
        RunLogStore(File(filesDir, "automation"))
    }

    private val ui by lazy {
        AgentUiComponents(this)
    }

    /**
     * Main-looper handler for the periodic run log refresh and for the delayed re-render after
     * screen capture starts.
     */
    private val runLogRefreshHandler = Handler(Looper.getMainLooper())

    private var currentTab = AgentTab.FLOWS
    /**
     * Non-blank means the run log page is showing, which takes priority over the permissions page
     * and the tabs.
     */
    private var currentRunId: String? = null
    /**
     * The single refresh currently queued, kept so it can be removed; null when nothing is
     * pending.
     */
    private var pendingRunLogRefresh: Runnable? = null
    private var activeRunDialog: AlertDialog? = null
    private var currentPermissionPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureSystemBars()
        // A runId extra in the launching intent opens the activity directly on that run's log.
        currentRunId = runIdFromIntent(intent)
        refreshCurrentScreen()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes onResume and clearSelectedRun see this new intent instead of the
        // original one.
        setIntent(intent)
        currentRunId = runIdFromIntent(intent)
        refreshCurrentScreen()
    }

    @Deprecated("Android Activity result API is enough for this native Agent.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return
        }
        if (resultCode == RESULT_OK && data != null) {
            // The granted projection is stored before the capture service is started, and a second
            // re-render after 700 ms gives the service time to start.
            ScreenCaptureProjectionStore.updateProjection(resultCode, data)
            startForegroundService(
                Intent(this, ScreenCaptureSessionService::class.java)
                    .setAction("com.dallatec.agent.START_SCREEN_CAPTURE")
            )
            runLogRefreshHandler.postDelayed({ refreshCurrentScreen() }, 700)
        }
        // Re-renders right away in every case, including denial.
        refreshCurrentScreen()
    }

    override fun onResume() {
        super.onResume()
        // Keeps the open run when the intent carries no runId, so resuming does not drop the log
        // page.
        currentRunId = runIdFromIntent(intent) ?: currentRunId
        refreshCurrentScreen()
    }

    override fun onBackPressed() {
        // Back closes the run log first, then the permissions page, and only then leaves the
        // activity.
        when {
            currentRunId != null -> closeRunLog()
            currentPermissionPage -> closePermissions()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Dismiss the dialog and drop the queued refresh so neither outlives the activity.
        activeRunDialog?.dismiss()
        cancelRunLogRefresh()
        super.onDestroy()
    }

    override fun showTab(tab: AgentTab) {
        // Switching tabs leaves any detail page, so run and permission state are cleared before
        // rendering.
        clearSelectedRun()
        clearPermissionPage()
        currentTab = tab
        renderCurrentTab()
    }

    override fun showRunLog(runId: String) {
        cancelRunLogRefresh()
        currentRunId = runId
        renderRunLog(runId, animate = true)
    }

    override fun showPermissions() {
        cancelRunLogRefresh()
        clearSelectedRun()
        currentPermissionPage = true
        renderPermissions(animate = true)
    }

    override fun startRun(flowBundleId: String) {
        // When the coordinator already reports a current run, the busy dialog is shown instead of
        // starting another.
        if (AgentRunCoordinator.currentRun() != null) {
            showActiveRunDialog()
            return
        }
        // If the flow id no longer matches a stored flow, the user is sent back to the flow list.
        val flow = flowStore.listFlows().firstOrNull { it.flowBundleId == flowBundleId }
        if (flow == null) {
            showTab(AgentTab.FLOWS)
            return
        }
        // The run record is created before the coordinator is claimed, so a refused claim can
        // still be marked failed in the log.
        val run = runLogStore.createRun(flow)
        val runStart = AgentRunCoordinator.tryStart(flow.flowBundleId, run.runId, "flow")
        if (!runStart.started) {
            runLogStore.finishRun(run.runId, "failed")
            showActiveRunDialog()
            return
        }
        // If the service cannot start, the error goes into the run log, the run is marked failed
        // and the coordinator is released so it does not stay claimed.
        try {
            startForegroundService(
                Intent(this, FlowRuntimeService::class.java)
                    .putExtra("flowBundleId", flowBundleId)
                    .putExtra("runId", run.runId)
            )
        } catch (exception: Exception) {
            runLogStore.append(
                run.runId,
                JSONObject()
                    .put("level", "error")
                    .put("message", "Failed to start runtime service: ${exception.message.orEmpty()}")
            )
            runLogStore.finishRun(run.runId, "failed")
            AgentRunCoordinator.finish(run.runId)
        }
        // The log page opens in both outcomes, so a start failure is visible there.
        showRunLog(run.runId)
    }

    private fun showActiveRunDialog() {
        // Prevents a second dialog from stacking over one already on screen.
        if (activeRunDialog?.isShowing == true) {
            return
        }
        activeRunDialog = AlertDialog.Builder(this)
            .setTitle(R.string.active_run_dialog_title)
            .setMessage(R.string.active_run_dialog_message)
            .setPositiveButton(R.string.action_ok, null)
            .show()
    }

    override fun stopRun(runId: String) {
        startService(
            Intent(this, FlowRuntimeService::class.java)
                .setAction("com.dallatec.agent.STOP_FLOW")
                .putExtra("runId", runId)
        )
        // The run is marked stopped here right after the stop request is sent, without waiting for
        // the service.
        runLogStore.finishRun(runId, "stopped")
        refreshCurrentScreen()
    }

    override fun requestScreenCapture() {
        startActivityForResult(
            ScreenCaptureProjectionStore.createPermissionIntent(this),
            REQUEST_SCREEN_CAPTURE
        )
    }

    override fun stopScreenCapture() {
        startService(
            Intent(this, ScreenCaptureSessionService::class.java)
                .setAction("com.dallatec.agent.STOP_SCREEN_CAPTURE")
        )
        refreshCurrentScreen()
    }

    override fun openAccessibilitySettings() {
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    private fun refreshCurrentScreen() {
        val runId = currentRunId
        if (!runId.isNullOrBlank()) {
            renderRunLog(runId, animate = false)
            return
        }
        if (currentPermissionPage) {
            renderPermissions(animate = false)
            return
        }
        renderCurrentTab()
    }

    private fun renderCurrentTab() {
        // Tabs do not poll, so any pending run log refresh is dropped.
        cancelRunLogRefresh()
        val content = when (currentTab) {
            AgentTab.FLOWS -> FlowListPage(ui, flowStore, runLogStore, this).render()
            AgentTab.SETTINGS -> SettingsPage(ui, this).render()
        }
        setContentView(ui.tabScreen(currentTab, content) { tab -> showTab(tab) })
    }

    private fun renderRunLog(runId: String, animate: Boolean) {
        // Cancelling first means a re-render never leaves two refreshes queued.
        cancelRunLogRefresh()
        val content = RunLogPage(
            ui = ui,
            runLogStore = runLogStore,
            runId = runId,
            onBack = { closeRunLog() },
            onStopRun = { stopRun(runId) }
        ).render()
        setDetailContentView(content, animate)
        // Polling continues only while the summary status is "running"; a finished or missing
        // summary leaves the page static.
        if (runLogStore.runSummary(runId)?.status == "running") {
            scheduleRunLogRefresh(runId)
        }
    }

    private fun renderPermissions(animate: Boolean) {
        cancelRunLogRefresh()
        val content = PermissionPage(ui, this) { closePermissions() }.render()
        setDetailContentView(content, animate)
    }

    private fun scheduleRunLogRefresh(runId: String) {
        val refresh = Runnable {
            // Skips the render if the user has since opened another run or left the log.
            if (currentRunId == runId) {
                renderRunLog(runId, animate = false)
            }
        }
        pendingRunLogRefresh = refresh
        // Each tick calls renderRunLog, which schedules the next tick, giving a 500 ms loop.
        runLogRefreshHandler.postDelayed(refresh, 500)
    }

    private fun cancelRunLogRefresh() {
        pendingRunLogRefresh?.let { runLogRefreshHandler.removeCallbacks(it) }
        pendingRunLogRefresh = null
    }

    private fun clearSelectedRun() {
        currentRunId = null
        // The extra is removed as well, otherwise onResume would read it back and reopen the log.
        intent.removeExtra("runId")
    }

    private fun clearPermissionPage() {
        currentPermissionPage = false
    }

    private fun closeRunLog() {
        // State is cleared only after the slide-out ends, so the old page stays visible while it
        // moves.
        animateCurrentContentOutToRight {
            clearSelectedRun()
            refreshCurrentScreen()
        }
    }

    private fun closePermissions() {
        animateCurrentContentOutToRight {
            clearPermissionPage()
            // Closing permissions always lands on the settings tab.
            showTab(AgentTab.SETTINGS)
        }
    }

    private fun runIdFromIntent(intent: Intent?): String? {
        // A blank extra is treated the same as a missing one.
        return intent?.getStringExtra("runId")?.ifBlank { null }
    }

    private fun setDetailContentView(content: View, animate: Boolean) {
        setContentView(ui.detailScreen(content))
        if (animate) {
            animateCurrentContentInFromRight()
        }
    }

    private fun animateCurrentContentInFromRight() {
        val content = currentContentView() ?: return
        // Starts one screen width to the right and slides to 0 over 180 ms.
        content.translationX = resources.displayMetrics.widthPixels.toFloat()
        content.animate()
            .translationX(0f)
            .setDuration(180)
            .start()
    }

    private fun animateCurrentContentOutToRight(onFinished: () -> Unit) {
        val content = currentContentView()
        // With no content view, the callback runs at once so the state change is not skipped.
        if (content == null) {
            onFinished()
            return
        }
        content.animate()
            .translationX(resources.displayMetrics.widthPixels.toFloat())
            .setDuration(160)
            .withEndAction { onFinished() }
            .start()
    }

    private fun currentContentView(): View? {
        // The first child of the content frame is the view last passed to setContentView.
        return findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }

    private fun configureSystemBars() {
        window.statusBarColor = Color.rgb(246, 248, 251)
        window.navigationBarColor = Color.WHITE
        // Dark icons on both the light status bar and the light navigation bar.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
}
