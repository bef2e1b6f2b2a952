/*
 * Persists runs on disk as one directory per run under runs, each holding a manifest.json summary
 * and a log.jsonl file with one JSON event per line. Creating a run first closes any still-running
 * runs as stopped. Events can be appended only once the manifest exists, and finishing rewrites
 * the manifest with the final status and time. Every public method holds a lock shared by all
 * stores in the process that have the same root path.
 */
package com.dallatec.agent

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RunLogStore(private val rootDir: File) {
    private val runsDir = File(rootDir, "runs")
    /**
     * Shared per root path, so two stores on the same root block each other.
     */
    private val lock = lockFor(rootDir)

    fun createRun(flow: FlowBundleSummary): RunSummary = synchronized(lock) {
        ensureRunsDirectory()
        // Any manifest still marked running with no finish time is closed as stopped before the
        // new run starts.
        stopActiveRuns()
        val startedAt = System.currentTimeMillis()
        // For example, startedAt 1700 yields run_1700_ plus eight UUID characters, so runs started
        // in the same millisecond still differ.
        val runId = "run_${startedAt}_${UUID.randomUUID().toString().take(8)}"
        val summary = RunSummary(
            runId = runId,
            flowBundleId = flow.flowBundleId,
            profileName = flow.profileName,
            status = "running",
            startedAtEpochMs = startedAt,
            finishedAtEpochMs = 0L
        )
        writeManifest(summary)
        // Creates or truncates the log so readEvents returns an empty list rather than finding no
        // file.
        logFile(runId).writeText("")
        summary
    }

    fun append(runId: String, event: JSONObject) = synchronized(lock) {
        require(manifestFile(runId).exists()) { "Run manifest missing for $runId" }
        // Copies through the JSON text so the caller's object stays unchanged; a supplied
        // timeEpochMs is kept, otherwise the current time is stamped.
        val normalizedEvent = JSONObject(event.toString())
            .put("timeEpochMs", event.optLong("timeEpochMs", System.currentTimeMillis()))
        logFile(runId).appendText(normalizedEvent.toString() + "\n")
    }

    fun finishRun(runId: String, status: String) = synchronized(lock) {
        // Throws IllegalStateException when there is no manifest; the finish time is overwritten
        // even for a run that has already finished.
        val current = readManifest(runId)
        writeManifest(current.copy(status = status, finishedAtEpochMs = System.currentTimeMillis()))
    }

    fun readEvents(runId: String): List<JSONObject> = synchronized(lock) {
        val file = logFile(runId)
        if (!file.exists()) return@synchronized emptyList()
        // Blank lines are skipped; one malformed line makes JSONObject throw and fails the whole
        // read.
        file.readLines()
            .filter { it.isNotBlank() }
            .map { JSONObject(it) }
    }

    fun runSummary(runId: String): RunSummary? = synchronized(lock) { readManifestOrNull(runId) }

    /**
     * Picks this flow's manifest with the largest start time, or null when none match.
     */
    fun latestRunForFlow(flowBundleId: String): RunSummary? = synchronized(lock) {
        if (!runsDir.exists()) return@synchronized null
        runsDir.listFiles()
            ?.asSequence()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir -> readManifestOrNull(dir.name) }
            ?.filter { it.flowBundleId == flowBundleId }
            ?.maxByOrNull { it.startedAtEpochMs }
    }

    private fun ensureRunsDirectory() {
        if (runsDir.exists()) {
            require(runsDir.isDirectory) { "Runs path is not a directory: ${runsDir.absolutePath}" }
            return
        }
        require(runsDir.mkdirs()) { "Failed to create runs directory ${runsDir.absolutePath}" }
    }

    private fun stopActiveRuns() {
        if (!runsDir.exists()) return
        val now = System.currentTimeMillis()
        runsDir.listFiles()
            ?.asSequence()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir -> readManifestOrNull(dir.name) }
            ?.filter { it.status == "running" && it.finishedAtEpochMs == 0L }
            ?.forEach { activeRun ->
                writeManifest(activeRun.copy(status = "stopped", finishedAtEpochMs = now))
            }
    }

    private fun runDir(runId: String): File = File(runsDir, runId)

    private fun logFile(runId: String): File = File(runDir(runId), "log.jsonl")

    private fun manifestFile(runId: String): File = File(runDir(runId), "manifest.json")

    private fun writeManifest(summary: RunSummary) {
        val obj = JSONObject()
            .put("runId", summary.runId)
            .put("flowBundleId", summary.flowBundleId)
            .put("profileName", summary.profileName)
            .put("status", summary.status)
            .put("startedAtEpochMs", summary.startedAtEpochMs)
            .put("finishedAtEpochMs", summary.finishedAtEpochMs)
        val file = manifestFile(summary.runId)
        // Creates the run directory, since the manifest is the first file createRun writes there.
        file.parentFile?.mkdirs()
        file.writeText(obj.toString(2))
    }

    private fun readManifest(runId: String): RunSummary {
        return checkNotNull(readManifestOrNull(runId)) { "Run manifest missing for $runId" }
    }

    /**
     * Absent fields fall back to the directory name for runId, unknown for status, empty strings
     * for text and zero for times.
     */
    private fun readManifestOrNull(runId: String): RunSummary? {
        val file = manifestFile(runId)
        if (!file.exists()) return null
        val obj = JSONObject(file.readText())
        return RunSummary(
            runId = obj.optString("runId", runId),
            flowBundleId = obj.optString("flowBundleId"),
            profileName = obj.optString("profileName"),
            status = obj.optString("status", "unknown"),
            startedAtEpochMs = obj.optLong("startedAtEpochMs"),
            finishedAtEpochMs = obj.optLong("finishedAtEpochMs")
        )
    }

    companion object {
        private val processLockByRootPath = ConcurrentHashMap<String, Any>()

        // One lock per root directory path, shared by all stores in the process.
        private fun lockFor(rootDir: File): Any {
            // Canonical paths merge different spellings of one directory; if resolving fails, the
            // absolute path is used.
            val rootPath = runCatching { rootDir.canonicalFile.absolutePath }.getOrElse { rootDir.absoluteFile.absolutePath }
            return processLockByRootPath.getOrPut(rootPath) { Any() }
        }
    }
}
