/*
 * Keeps flow bundles as directories under the root's "flows" folder, each holding a rewritten
 * manifest.json, a copied profile.json and optional models and assets folders. saveBundle checks a
 * source directory and resolves a sanitized id. It stages a copy in a dot-prefixed directory and
 * moves it into place by rename. listFlows, the path accessors and deleteFlow read or remove that
 * same layout, and both import methods pass the "active_bundle" folder through saveBundle. Changes
 * made by saveBundle and its private helpers go through FileOps, which the secondary constructor
 * lets a caller replace.
 */
package com.dallatec.agent

import java.io.File
import org.json.JSONObject

class FlowBundleStore(
    private val rootDir: File
) {
    private val flowsDir = File(rootDir, "flows")
    private val activeBundleDir = File(rootDir, "active_bundle")
    /**
     * A var only so the secondary constructor can swap in its own FileOps after the primary one
     * sets the default.
     */
    private var fileOps: FileOps = FileOps()

    constructor(rootDir: File, fileOps: FileOps) : this(rootDir) {
        this.fileOps = fileOps
    }

    /**
     * The Boolean members report failure by returning false, which saveBundle turns into
     * IllegalStateException; writeText, copyFile and copyDirectoryIfPresent signal failure by
     * throwing. copyDirectoryIfPresent does nothing when the source is missing.
     */
    class FileOps(
        val mkdirs: (File) -> Boolean = { it.mkdirs() },
        val deleteRecursively: (File) -> Boolean = { it.deleteRecursively() },
        val rename: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
        val writeText: (File, String) -> Unit = { file, content -> file.writeText(content) },
        val copyFile: (File, File) -> Unit = { source, target -> source.copyTo(target, overwrite = true) },
        val copyDirectoryIfPresent: (File, File) -> Unit = { sourceDir, targetDir ->
            if (sourceDir.exists()) {
                sourceDir.copyRecursively(targetDir, overwrite = true)
            }
        }
    )

    fun saveBundle(
        sourceDir: File,
        preferredFlowBundleId: String? = null
    ): FlowBundleSummary {
        val profileFile = File(sourceDir, "profile.json")
        val manifestFile = File(sourceDir, "manifest.json")
        require(profileFile.exists()) { "profile.json missing in ${sourceDir.absolutePath}" }
        require(manifestFile.exists()) { "manifest.json missing in ${sourceDir.absolutePath}" }

        val profile = JSONObject(profileFile.readText())
        val manifest = JSONObject(manifestFile.readText())
        // With no preferred id, a manifest without flowBundleId and a profile id of " My Flow!",
        // this yields "My_Flow": trimmed, the space and '!' become '_', and the trailing '_' is
        // stripped.
        val flowBundleId = resolveFlowBundleId(preferredFlowBundleId, manifest, profile)
        // An id made only of disallowed characters, such as "!!", sanitizes to "" and is rejected
        // here.
        if (flowBundleId.isBlank()) {
            throw IllegalArgumentException("flowBundleId is empty")
        }
        val updatedAtEpochMs = System.currentTimeMillis()
        // Works on a copy parsed from the manifest's text. The profile's name and defaultFlowId
        // win over the manifest's, and updatedAtEpochMs sets the order in listFlows.
        val normalizedManifest = JSONObject(manifest.toString())
            .put("flowBundleId", flowBundleId)
            .put("profileName", profile.optString("name", manifest.optString("profileName")))
            .put("defaultFlowId", profile.optString("defaultFlowId", manifest.optString("defaultFlowId")))
            .put("updatedAtEpochMs", updatedAtEpochMs)

        ensureFlowsDirectory()
        // The bundle is staged in a temp directory, then swapped in; an existing bundle is kept as backup until the swap succeeds.
        val targetDir = File(flowsDir, flowBundleId)
        // The time and thread id in the name keep saves on different threads from sharing a
        // staging directory. The leading dot keeps it out of listFlows.
        val tempDir = File(
            flowsDir,
            ".${flowBundleId}.tmp-${System.currentTimeMillis()}-${Thread.currentThread().id}"
        )
        val backupDir = File(
            flowsDir,
            ".${flowBundleId}.backup-${System.currentTimeMillis()}-${Thread.currentThread().id}"
        )
        // Clears a leftover directory with the same name, so the copies start empty.
        if (tempDir.exists() && !fileOps.deleteRecursively(tempDir)) {
            throw IllegalStateException("Failed to clear temporary bundle directory ${tempDir.absolutePath}")
        }
        if (backupDir.exists() && !fileOps.deleteRecursively(backupDir)) {
            throw IllegalStateException("Failed to clear backup bundle directory ${backupDir.absolutePath}")
        }
        if (!fileOps.mkdirs(tempDir)) {
            throw IllegalStateException("Failed to create temporary bundle directory ${tempDir.absolutePath}")
        }
        try {
            fileOps.writeText(File(tempDir, "manifest.json"), normalizedManifest.toString(2))
            fileOps.copyFile(profileFile, File(tempDir, "profile.json"))
            fileOps.copyDirectoryIfPresent(File(sourceDir, "models"), File(tempDir, "models"))
            fileOps.copyDirectoryIfPresent(File(sourceDir, "assets"), File(tempDir, "assets"))

            // Checked after staging, so an existing bundle is only moved aside once the new copy
            // is complete.
            val hasExistingTarget = targetDir.exists()
            if (hasExistingTarget && !fileOps.rename(targetDir, backupDir)) {
                throw IllegalStateException(
                    "Failed to move existing bundle directory ${targetDir.absolutePath} to backup ${backupDir.absolutePath}"
                )
            }
            // If this rename fails, the old bundle is moved back from backup before throwing, and
            // the catch below then removes the staging directory.
            if (!fileOps.rename(tempDir, targetDir)) {
                restoreBackupAfterFailedReplace(targetDir, backupDir, hasExistingTarget)
                throw IllegalStateException(
                    "Failed to move temporary bundle directory ${tempDir.absolutePath} to target ${targetDir.absolutePath}"
                )
            }
            // When this throws, the new bundle is already in place and tempDir no longer exists,
            // so the catch just rethrows.
            if (hasExistingTarget && backupDir.exists() && !fileOps.deleteRecursively(backupDir)) {
                throw IllegalStateException("Failed to delete backup bundle directory ${backupDir.absolutePath}")
            }
        } catch (exception: Exception) {
            // Any failure in the try removes the staging directory; if that cleanup also fails,
            // the original exception becomes the cause of the new one.
            if (tempDir.exists() && !fileOps.deleteRecursively(tempDir)) {
                throw IllegalStateException(
                    "Failed to clean temporary bundle directory ${tempDir.absolutePath} after save failure",
                    exception
                )
            }
            throw exception
        }

        // The summary is read back from the manifest just written, not from the values in memory.
        return summaryFrom(targetDir)
    }

    fun listFlows(): List<FlowBundleSummary> {
        if (!flowsDir.exists()) return emptyList()
        // A null listing counts as empty. Only directories holding both JSON files are listed,
        // newest first; staging and backup directories, whose names start with '.', are not.
        return flowsDir.listFiles()
            ?.asSequence()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.filter { File(it, "profile.json").exists() && File(it, "manifest.json").exists() }
            ?.map(::summaryFrom)
            ?.sortedByDescending { it.updatedAtEpochMs }
            ?.toList()
            .orEmpty()
    }

    /**
     * These accessors sanitize the id the same way saveBundle does, so "My Flow" and "My_Flow"
     * name the same directory.
     */
    fun profileFile(flowBundleId: String): File {
        return File(File(flowsDir, sanitizeId(flowBundleId)), "profile.json")
    }

    fun manifestFile(flowBundleId: String): File {
        return File(File(flowsDir, sanitizeId(flowBundleId)), "manifest.json")
    }

    fun bundleDir(flowBundleId: String): File {
        return File(flowsDir, sanitizeId(flowBundleId))
    }

    /**
     * Returns true when the directory is absent or fully deleted. It uses File directly, not
     * fileOps.
     */
    fun deleteFlow(flowBundleId: String): Boolean {
        val target = File(flowsDir, sanitizeId(flowBundleId))
        return !target.exists() || target.deleteRecursively()
    }

    /**
     * Imports only when no bundle is listed yet. It returns null when active_bundle lacks either
     * JSON file.
     */
    fun importActiveBundleIfPresent(): FlowBundleSummary? {
        if (listFlows().isNotEmpty()) {
            return null
        }
        if (!File(activeBundleDir, "profile.json").exists() || !File(activeBundleDir, "manifest.json").exists()) {
            return null
        }
        return saveBundle(activeBundleDir)
    }

    /**
     * Unlike importActiveBundleIfPresent, this imports even when bundles exist, and it replaces
     * one with the same resolved id.
     */
    fun importActiveBundleForRun(): FlowBundleSummary? {
        if (!File(activeBundleDir, "profile.json").exists() || !File(activeBundleDir, "manifest.json").exists()) {
            return null
        }
        return saveBundle(activeBundleDir)
    }

    /**
     * Missing fields fall back to the directory name and its lastModified time; a missing
     * defaultFlowId becomes "".
     */
    private fun summaryFrom(dir: File): FlowBundleSummary {
        val manifest = JSONObject(File(dir, "manifest.json").readText())
        return FlowBundleSummary(
            flowBundleId = manifest.optString("flowBundleId", dir.name),
            profileName = manifest.optString("profileName", dir.name),
            defaultFlowId = manifest.optString("defaultFlowId"),
            updatedAtEpochMs = manifest.optLong("updatedAtEpochMs", dir.lastModified())
        )
    }

    /**
     * Order of choice: a non-blank preferred id, then manifest flowBundleId, then profile id, then
     * profile name. For example, null, "" and "" with name "Demo" give "Demo".
     */
    private fun resolveFlowBundleId(
        preferredFlowBundleId: String?,
        manifest: JSONObject,
        profile: JSONObject
    ): String {
        val preferred = preferredFlowBundleId?.takeIf(String::isNotBlank)
        val manifestFlowBundleId = manifest.optString("flowBundleId").takeIf(String::isNotBlank).orEmpty()
        val profileFlowBundleId = profile.optString("id").takeIf(String::isNotBlank)
            ?: profile.optString("name")
        val resolved = preferred ?: manifestFlowBundleId.ifBlank { profileFlowBundleId }
        return sanitizeId(resolved)
    }

    /**
     * Does nothing when there was no earlier bundle or its backup is gone. It throws if the rename
     * back fails, leaving the backup directory where it is.
     */
    private fun restoreBackupAfterFailedReplace(targetDir: File, backupDir: File, hadExistingTarget: Boolean) {
        if (!hadExistingTarget) {
            return
        }
        if (!backupDir.exists()) {
            return
        }
        if (fileOps.rename(backupDir, targetDir)) {
            return
        }
        throw IllegalStateException(
            "Failed to restore bundle directory from backup ${backupDir.absolutePath} to ${targetDir.absolutePath}"
        )
    }

    /**
     * A non-directory at the flows path is an error rather than something to replace.
     */
    private fun ensureFlowsDirectory() {
        if (flowsDir.exists()) {
            if (!flowsDir.isDirectory) {
                throw IllegalStateException("Flows path is not a directory: ${flowsDir.absolutePath}")
            }
            return
        }
        if (!fileOps.mkdirs(flowsDir)) {
            throw IllegalStateException("Failed to create flows directory ${flowsDir.absolutePath}")
        }
    }

}

/**
 * Every character outside ASCII letters, digits, '_' and '-' becomes '_', so no dot or path
 * separator survives; "../x" becomes "___x" and then "x".
 */
internal fun sanitizeId(value: String): String {
    return value
        .trim()
        .replace(Regex("[^A-Za-z0-9_-]"), "_")
        .trim('_')
}
