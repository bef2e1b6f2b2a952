package com.dallatec.agent

import java.io.File
import org.json.JSONObject

interface AgentLicenseGate {
    fun ensureRunnable(request: AgentLicenseGateRequest): AgentLicenseCheckResult
}

data class AgentLicenseGateRequest(
    val bundleDir: File,
    val manifest: JSONObject,
    val profile: JSONObject,
    val flowBundleId: String,
)

/**
 * The reason is null on success and tells why the flow may not run otherwise.
 */
data class AgentLicenseCheckResult(
    val success: Boolean,
    val reason: String? = null,
)

/**
 * Runs flows whose manifest names no premiumNodeTypes and refuses every premium flow.
 */
object FreeOnlyAgentLicenseGate : AgentLicenseGate {
    override fun ensureRunnable(request: AgentLicenseGateRequest): AgentLicenseCheckResult {
        if (request.manifest.optJSONArray("premiumNodeTypes").jsonStringArray().isEmpty()) {
            return AgentLicenseCheckResult(success = true)
        }
        return AgentLicenseCheckResult(
            success = false,
            reason = "Premium Flow requires an Android Agent license.",
        )
    }
}
