/*
 * Decides whether a flow may run by checking that every premium node type its manifest declares is
 * covered by a valid signed license. The license must be bound to this device's agent identity,
 * the profile and the flow bundle. The entry method first tries a cached license from disk, then
 * claims one through the manifest's write session, and finally asks the backend for a refresh
 * signed with the agent's private key. The identity and the licenses for each bundle live under
 * automationRoot/agent_license. An identity is loaded or created before any validation because
 * every license is checked against its agentId.
 */
package com.dallatec.agent

import android.os.Build
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The now clock is used both for license expiry and for request timestamps, so the same clock
 * governs what counts as expired and what gets signed.
 */
class AndroidAgentLicenseManager(
    private val automationRoot: File,
    private val httpClient: AndroidAgentLicenseHttpClient = AndroidAgentLicenseHttpUrlConnectionClient(),
    private val now: () -> Instant = { Instant.now() },
    private val deviceLabelProvider: () -> String = {
        Build.MODEL?.takeIf(String::isNotBlank) ?: "Android"
    },
) : AgentLicenseGate {
    // Both subfolders are created lazily by mkdirs in createIdentity and saveLicense, not at
    // construction.
    private val stateDir = File(automationRoot, "agent_license")
    private val identityFile = File(stateDir, "identity.json")
    private val licenseDir = File(stateDir, "licenses")

    override fun ensureRunnable(request: AgentLicenseGateRequest): AgentLicenseCheckResult {
        val premiumNodeTypes = request.manifest.optJSONArray("premiumNodeTypes").jsonStringArray()
        // A manifest that declares no premium node types passes without touching disk or network.
        if (premiumNodeTypes.isEmpty()) return AgentLicenseCheckResult(success = true)

        val writeSession = request.manifest.optJSONObject("agentWriteSession")
        // The key is required even when a cached license exists, because every license, cached or
        // fetched, is verified against it.
        val licensePublicKey = writeSession?.optString("licensePublicKey").orEmpty().trim()
        if (licensePublicKey.isBlank()) {
            return AgentLicenseCheckResult(
                success = false,
                reason = "Premium Flow is missing Android Agent license public key.",
            )
        }

        // A profile with no id falls back to the bundle id. For example, profile {} with bundle
        // "b1" gives "b1", and the license's profileId must then equal "b1".
        val profileId = request.profile.optString("id").ifBlank { request.flowBundleId }
        val identity = loadIdentity()
        val writeSessionId = writeSession?.optString("writeSessionId").orEmpty().trim()
        // Only the claim request sends the agent's public key, so a freshly created identity has
        // no way to introduce itself without a write session.
        if (identity == null && writeSessionId.isBlank()) {
            return AgentLicenseCheckResult(
                success = false,
                reason = "Premium Flow is missing Android Agent write session.",
            )
        }
        // createIdentity writes the identity to disk, so later runs reuse the same agentId and key
        // pair.
        val activeIdentity = identity ?: createIdentity()
        val cachedLicense = readCachedLicense(request.flowBundleId)
        // A cached license goes through every check, including expiry, so an expired or mismatched
        // one falls through to the network paths.
        if (isValidLicense(cachedLicense, licensePublicKey, activeIdentity.agentId, profileId, request.flowBundleId, premiumNodeTypes)) {
            return AgentLicenseCheckResult(success = true)
        }

        // Trimming a trailing slash keeps the joined endpoint URLs from containing a double slash.
        val backendBaseUrl = writeSession?.optString("backendBaseUrl").orEmpty().trim().trimEnd('/')
        if (backendBaseUrl.isBlank()) {
            return AgentLicenseCheckResult(
                success = false,
                reason = "Premium Flow is missing Android Agent backend URL.",
            )
        }

        val claimed = tryClaimWriteSession(
            backendBaseUrl = backendBaseUrl,
            writeSession = writeSession,
            identity = activeIdentity,
            profileId = profileId,
            flowBundleId = request.flowBundleId,
            premiumNodeTypes = premiumNodeTypes,
            licensePublicKey = licensePublicKey,
        )
        // A failed claim's reason is dropped; the caller then sees the refresh result's reason
        // instead.
        if (claimed.success) return claimed

        return tryRefreshLicense(
            backendBaseUrl = backendBaseUrl,
            identity = activeIdentity,
            profileId = profileId,
            flowBundleId = request.flowBundleId,
            premiumNodeTypes = premiumNodeTypes,
            licensePublicKey = licensePublicKey,
        )
    }

    private fun tryClaimWriteSession(
        backendBaseUrl: String,
        writeSession: JSONObject?,
        identity: AgentIdentity,
        profileId: String,
        flowBundleId: String,
        premiumNodeTypes: List<String>,
        licensePublicKey: String,
    ): AgentLicenseCheckResult {
        val writeSessionId = writeSession?.optString("writeSessionId").orEmpty().trim()
        // This path is also reached when a stored identity exists but the manifest has no write
        // session. It then fails here and the caller moves on to refresh.
        if (writeSessionId.isBlank()) {
            return AgentLicenseCheckResult(
                success = false,
                reason = "Premium Flow is missing Android Agent write session.",
            )
        }
        return try {
            val response = httpClient.postJson(
                url = "$backendBaseUrl/android_agent/write_session/claim",
                body = JSONObject()
                    .put("writeSessionId", writeSessionId)
                    .put("agentId", identity.agentId)
                    .put("agentPublicKey", identity.publicKey)
                    .put("deviceLabel", deviceLabelProvider())
                    .put("profileId", profileId)
                    .put("flowBundleId", flowBundleId),
            )
            // The license is nested under data.license; if either level is absent the value is
            // null and validation rejects it.
            val license = response.optJSONObject("data")?.optJSONObject("license")
            if (isValidLicense(license, licensePublicKey, identity.agentId, profileId, flowBundleId, premiumNodeTypes)) {
                // isValidLicense returns true only for a non-null license, so the non-null
                // assertion holds here.
                saveLicense(flowBundleId, license!!)
                AgentLicenseCheckResult(success = true)
            } else {
                AgentLicenseCheckResult(
                    success = false,
                    reason = "Android Agent claim did not return a valid Premium license.",
                )
            }
        } catch (exception: Exception) {
            // Any exception, whether from the HTTP client or JSON handling, becomes a failed
            // result carrying its message.
            AgentLicenseCheckResult(
                success = false,
                reason = exception.message ?: "Android Agent claim failed.",
            )
        }
    }

    private fun tryRefreshLicense(
        backendBaseUrl: String,
        identity: AgentIdentity,
        profileId: String,
        flowBundleId: String,
        premiumNodeTypes: List<String>,
        licensePublicKey: String,
    ): AgentLicenseCheckResult {
        return try {
            // The signature covers the text from refreshPayload.toString(), so the body and the
            // signed text are built from the same object.
            val refreshPayload = JSONObject()
                .put("agentId", identity.agentId)
                .put("profileId", profileId)
                .put("flowBundleId", flowBundleId)
                .put("premiumNodeTypes", JSONArray(premiumNodeTypes))
            val response = httpClient.postJson(
                url = "$backendBaseUrl/android_agent/license/refresh",
                body = refreshPayload,
                headers = signedHeaders(
                    privateKey = identity.privateKey,
                    method = "POST",
                    path = "/android_agent/license/refresh",
                    bodyText = refreshPayload.toString(),
                ),
            )
            val license = response.optJSONObject("data")?.optJSONObject("license")
            if (!isValidLicense(license, licensePublicKey, identity.agentId, profileId, flowBundleId, premiumNodeTypes)) {
                return AgentLicenseCheckResult(
                    success = false,
                    reason = "Android Agent refresh did not return a valid Premium license.",
                )
            }
            saveLicense(flowBundleId, license!!)
            AgentLicenseCheckResult(success = true)
        } catch (exception: Exception) {
            AgentLicenseCheckResult(
                success = false,
                reason = exception.message ?: "Android Agent license refresh failed.",
            )
        }
    }

    // The cheap field comparisons run before any decoding or cryptography, and any failed check
    // returns false at once.
    private fun isValidLicense(
        license: JSONObject?,
        licensePublicKey: String,
        agentId: String,
        profileId: String,
        flowBundleId: String,
        premiumNodeTypes: List<String>,
    ): Boolean {
        if (license == null) return false
        if (license.optString("signatureAlgorithm") != "Ed25519") return false
        if (license.optString("agentId") != agentId) return false
        if (license.optString("profileId") != profileId) return false
        if (license.optString("flowBundleId") != flowBundleId) return false
        val expiresAt = runCatching { Instant.parse(license.optString("expiresAt")) }.getOrNull() ?: return false
        // An expiresAt equal to the current instant counts as expired, because isAfter is strict.
        if (!expiresAt.isAfter(now())) return false
        val licensedNodeTypes = license.optJSONArray("premiumNodeTypes").jsonStringArray().toSet()
        // The license may cover more types than needed. Licensed [a, b] with needed [a] passes;
        // needed [a, c] fails.
        if (!licensedNodeTypes.containsAll(premiumNodeTypes)) return false
        val signature = decodeBase64Url(license.optString("signature")) ?: return false
        val publicKey = decodeEd25519PublicKey(licensePublicKey) ?: return false
        // Any exception while setting up or running the verification yields false instead of
        // propagating.
        return runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(publicKey)
                update(canonicalLicensePayload(license).toByteArray(Charsets.UTF_8))
                verify(signature)
            }
        }.getOrDefault(false)
    }

    private fun signedHeaders(
        privateKey: PrivateKey,
        method: String,
        path: String,
        bodyText: String,
    ): Map<String, String> {
        // The timestamp is whole seconds since the epoch, sent as a decimal string.
        val timestamp = now().epochSecond.toString()
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(bodyText.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Order and separators matter: timestamp, method, path and body hash are joined with
        // newlines, with no trailing newline.
        val canonical = listOf(timestamp, method, path, bodyHash).joinToString("\n")
        val signature = Signature.getInstance("Ed25519").run {
            initSign(privateKey)
            update(canonical.toByteArray(Charsets.UTF_8))
            // The signature is URL-safe Base64 without padding, unlike the standard alphabet used
            // for stored keys.
            Base64.getUrlEncoder().withoutPadding().encodeToString(sign())
        }
        return mapOf(
            "X-Agent-Timestamp" to timestamp,
            "X-Agent-Signature" to signature,
        )
    }

    private fun loadIdentity(): AgentIdentity? {
        // Null is returned only when the file is absent; a present file is parsed and its fields
        // are required.
        if (!identityFile.isFile) return null
        val json = JSONObject(identityFile.readText())
        return AgentIdentity(
            agentId = json.getString("agentId"),
            publicKey = json.getString("publicKey"),
            privateKey = decodeEd25519PrivateKey(json.getString("privateKey"))!!,
        )
    }

    private fun createIdentity(): AgentIdentity {
        stateDir.mkdirs()
        val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The public key is kept in raw form as unpadded standard Base64, while the private key is
        // stored from its encoded form.
        val rawPublicKey = rawEd25519PublicKey(keyPair.public.encoded)
        val identity = AgentIdentity(
            agentId = "aga_${UUID.randomUUID().toString().replace("-", "")}",
            publicKey = Base64.getEncoder().withoutPadding().encodeToString(rawPublicKey),
            privateKey = keyPair.private,
        )
        identityFile.writeText(
            JSONObject()
                .put("agentId", identity.agentId)
                .put("publicKey", identity.publicKey)
                .put("privateKey", Base64.getEncoder().withoutPadding().encodeToString(keyPair.private.encoded))
                .toString(2),
        )
        return identity
    }

    private fun readCachedLicense(flowBundleId: String): JSONObject? {
        // There is one file per flow bundle, named through sanitizeId; a file that cannot be
        // parsed is treated like a cache miss.
        val file = File(licenseDir, "${sanitizeId(flowBundleId)}.json")
        if (!file.isFile) return null
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    private fun saveLicense(flowBundleId: String, license: JSONObject) {
        licenseDir.mkdirs()
        // Saving replaces any earlier license for the same bundle, so only the latest claim or
        // refresh is kept.
        File(licenseDir, "${sanitizeId(flowBundleId)}.json").writeText(license.toString(2))
    }

    // publicKey is the text form sent in the claim request; privateKey signs refresh requests.
    private data class AgentIdentity(
        val agentId: String,
        val publicKey: String,
        val privateKey: PrivateKey,
    )
}
