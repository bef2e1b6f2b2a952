/*
 * Runs the llm.textAnalyze and llm.imageAnalyze nodes against a local Python server that starts
 * once for the class and is shared by both tests; each provider config points at it through its
 * endpoint field. config builds one runtime LLM config for a provider, textNode builds a
 * text-analysis node with a two-field output schema, and run saves a bundle with the given
 * manifest and returns only the run result. One test checks the structured outputs produced for
 * each provider shape. The other checks the error texts for a missing config, a blank API key and
 * a missing output field.
 */
package com.dallatec.agent

import com.dallatec.agent.FlowTestSupport.node
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LlmTest {
    companion object {
        /**
         * Binding port 0 yields a free port, which is closed again at once; it is fixed for the
         * whole class because the server starts before the first test.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: Process

        // The provider stand-in, reached through the manifest's endpoint setting.
        @BeforeClass @JvmStatic
        fun startServer() {
            server = ProcessBuilder("/usr/bin/python3", "stubs/llm_server.py", port.toString()).start()
            // Blocks until the server prints its first line, so no test runs before it has
            // started; if the process exits without output, readLine returns null and the wait
            // ends anyway.
            server.inputStream.bufferedReader().readLine()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Runs once after every test of the class has finished, ending the Python process.
            server.destroy()
        }
    }

    /**
     * The structured output must have summary as a string and size as a number. For the input
     * hello big world the expected result is that text with size 15, which is its length in
     * characters.
     */
    private val fields = """[{"name":"summary","type":"string"},{"name":"size","type":"number"}]"""

    /**
     * apiKey defaults to key; a single-space key is passed elsewhere to reach the empty-key error.
     */
    private fun config(provider: String, apiKey: String = "key") =
        JSONObject().put("provider", provider).put("model", "m").put("apiKey", apiKey).put("imageInputSupported", true)
            .put("endpoint", "http://127.0.0.1:$port")

    private fun textNode(instruction: String = "Summarise") =
        node("t", "llm.textAnalyze", """{"instruction":"$instruction","outputFields":$fields,"textToAnalyze":{"source":"literal","value":"hello big world"}}""")

    private fun run(id: String, manifest: JSONObject, vararg nodes: JSONObject): FlowRunResult {
        FlowTestSupport.saveBundle(id, nodes.toList(), manifest)
        return FlowTestSupport.run(id).result
    }

    @Test
    fun textAndImageAnalyzeThroughEachProviderShape() {
        // The provider name doubles as the bundle id, so each pass saves and runs its own flow.
        for (provider in listOf("openai", "claude", "deepseek")) {
            val llm = JSONObject().put("text", config(provider)).put("image", config(provider))
            // Reads the artifact produced by capture node c and sends both the success and failure
            // edges to the output node, so a failed image analysis still reaches the outputs with
            // error.message set.
            val image = node(
                "i", "llm.imageAnalyze", """{"instruction":"Describe","outputFields":$fields,"image":{"source":"nodeOutput","nodeId":"c","path":"data.artifact"}}""",
                """{"success":"out","failure":"out"}""",
            )
            // Prepares the screen that vision.capture reads; the non-deepseek checks below expect
            // an image summary that begins with png image 400x300.
            screen()
            val result = run(provider, JSONObject().put("runtimeLlm", llm), textNode(), node("c", "vision.capture"), image,
                outputNode("text" to "t:data.structured", "provider" to "t:data.provider", "image" to "i:data.structured.summary", "error" to "i:error.message"))
            assertTrue(result.errorMessage, result.success)
            val outputs = result.flowOutputs
            assertEquals(provider, outputs.getString("provider"))
            assertEquals("""{"summary":"hello big world","size":15}""", outputs.getJSONObject("text").toString())
            // For deepseek the image node takes its failure edge, and its message arrives as the
            // error output; for the other providers the image output is filled instead.
            if (provider == "deepseek") {
                assertEquals("DeepSeek runtime LLM image analysis is not supported.", outputs.getString("error"))
            } else {
                assertTrue(outputs.getString("image").startsWith("png image 400x300"))
            }
        }
    }

    @Test
    fun missingConfigEmptyKeyAndMissingFieldFail() {
        // Wraps a single config as the text entry of runtimeLlm, leaving image out.
        val text = { config: JSONObject -> JSONObject().put("runtimeLlm", JSONObject().put("text", config)) }
        // An empty manifest has no runtimeLlm at all; a single space counts as an empty key; and
        // an instruction containing omit size is expected to come back without size, which fails
        // the required-field check.
        assertEquals("llm.textAnalyze runtime LLM config is missing", run("none", JSONObject(), textNode()).errorMessage)
        assertEquals("openai API key is empty", run("nokey", text(config("openai", " ")), textNode()).errorMessage)
        assertEquals(
            "llm structured output is missing required field: size",
            run("omit", text(config("claude")), textNode("Summarise, omit size")).errorMessage,
        )
    }
}
