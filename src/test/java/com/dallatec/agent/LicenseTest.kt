/*
 * Checks that a flow counted as premium through its manifest is refused before any node runs, both
 * when the agentWriteSession settings lack a key, a session or a URL and when a local backend
 * process refuses the licence refresh. Every case saves a one-node bundle with savePremium and
 * runs it through assertRefused, which expects the refusal text as the run's error, no executed
 * nodes, a failed summary and a matching error event. The backend case then reads the request log
 * written by the Python process and the identity file under stateDir to check which calls were
 * made, in which order, and how they were signed.
 */
package com.dallatec.agent

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * A getter, so it is worked out again on each access and follows whatever
     * FlowTestSupport.automationDir is at that moment; the backend case reads identity.json from
     * here after its run.
     */
    private val stateDir get() = File(FlowTestSupport.automationDir, "agent_license")

    /**
     * The manifest lists flow.wait in premiumNodeTypes, so the bundle's single wait node makes the
     * flow premium and session is passed as agentWriteSession.
     */
    private fun savePremium(id: String, session: JSONObject) = FlowTestSupport.saveBundle(
        id,
        listOf(FlowTestSupport.node("w", "flow.wait")),
        JSONObject().put("premiumNodeTypes", JSONArray().put("flow.wait")).put("agentWriteSession", session),
    )

    /**
     * All four checks must hold together: the refusal is the run's error, no node id was executed,
     * the summary status is failed, and at least one error-level event carries the same text.
     */
    private fun assertRefused(id: String, reason: String) {
        val outcome = FlowTestSupport.run(id)
        assertEquals(reason, outcome.result.errorMessage)
        assertEquals(emptyList<String>(), outcome.result.executedNodeIds)
        assertEquals("failed", outcome.summary.status)
        assertTrue(outcome.events.any { it.optString("level") == "error" && it.optString("message") == reason })
    }

    @Test
    fun premiumFlowWithoutKeySessionOrUrlFailsBeforeAnyNode() {
        val key = Base64.getEncoder().encodeToString(ByteArray(32))
        // Each of the three manifests leaves out exactly one of licensePublicKey, writeSessionId
        // and backendBaseUrl, and each expects its own missing-setting message.
        savePremium("nokey", JSONObject().put("writeSessionId", "ws").put("backendBaseUrl", "http://127.0.0.1:9"))
        assertRefused("nokey", "Premium Flow is missing Android Agent license public key.")
        savePremium("nosession", JSONObject().put("licensePublicKey", key).put("backendBaseUrl", "http://127.0.0.1:9"))
        assertRefused("nosession", "Premium Flow is missing Android Agent write session.")
        savePremium("nourl", JSONObject().put("licensePublicKey", key).put("writeSessionId", "ws"))
        assertRefused("nourl", "Premium Flow is missing Android Agent backend URL.")
    }

    @Test
    fun premiumFlowAgainstRefusingBackendClaimsThenRefreshesAndFails() {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the Python
        // server can bind that number.
        val port = ServerSocket(0).use { it.localPort }
        val log = File.createTempFile("license_backend", ".log")
        // Output and errors of the server both go to the temp log, which the assertions below
        // expect to hold one line per request with path, ts, sig and agentId.
        val server = ProcessBuilder("/usr/bin/python3", "stubs/license_backend.py", port.toString())
            .redirectOutput(log).redirectErrorStream(true).start()
        try {
            // Polls up to 50 times, 100 ms apart (about 5 s), until a TCP connect succeeds; if
            // none does, the loop just ends and the test carries on.
            for (attempt in 1..50) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
                Thread.sleep(100)
            }
            savePremium(
                "premium",
                JSONObject().put("licensePublicKey", Base64.getEncoder().encodeToString(ByteArray(32)))
                    .put("writeSessionId", "ws").put("backendBaseUrl", "http://127.0.0.1:$port/"),
            )
            assertRefused("premium", "Licence refresh refused by licence backend stand-in.")
            val agentId = JSONObject(File(stateDir, "identity.json").readText()).getString("agentId")
            val lines = log.readLines()
            // Two requests in order: the write-session claim with empty ts and sig, then the
            // licence refresh with a numeric ts, an 86-character URL-safe signature (the unpadded
            // base64url length of 64 bytes) and the same agentId as identity.json.
            assertEquals(2, lines.size)
            assertEquals("/android_agent/write_session/claim ts= sig= agentId=$agentId", lines[0])
            assertTrue(lines[1], Regex("/android_agent/license/refresh ts=\\d+ sig=[\\w-]{86} agentId=$agentId").matches(lines[1]))
        } finally {
            server.destroy()
            log.delete()
        }
    }
}
