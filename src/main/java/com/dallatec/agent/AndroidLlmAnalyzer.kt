/*
 * Sends one structured-analysis request for a text or image workflow node to a hosted language
 * model and returns a JSON result envelope. analyze runs executeRequest on a worker thread bounded
 * by the configured timeout. executeRequest reads per-node settings from the bundle manifest
 * through configFor, builds a provider-specific body, posts it, extracts the model's text, parses
 * that text as JSON and checks it against the requested output fields. One normalized provider
 * string selects the body builder, auth headers, default endpoint, text extraction and
 * finish-reason lookup. Results and failures alike come back as a JSONObject with a boolean
 * "success" plus either "data" or "error.message".
 */
package com.dallatec.agent

import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides bundleDir, whose manifest.json is reread on each configFor call, so edits
 * to the manifest take effect on the next request.
 */
class AndroidLlmAnalyzer(
    private val bundleDir: File,
) : LlmAnalyzer {
    override fun analyze(request: LlmAnalyzeRequest): JSONObject {
        // Single-slot arrays let the thread lambda hand back its result or error; join() makes
        // those writes visible to this thread once the worker has finished.
        val resultHolder = arrayOfNulls<JSONObject>(1)
        val errorHolder = arrayOfNulls<Throwable>(1)
        // The request runs on a worker thread so it can be abandoned once the configured timeout has passed.
        val thread =
            Thread {
                try {
                    resultHolder[0] = executeRequest(request)
                } catch (error: Throwable) {
                    errorHolder[0] = error
                }
            }
        thread.start()
        val config = configFor(request)
        // The join waits one second longer than the HTTP timeout so the connection's own
        // connect/read timeouts normally fire first. For example, timeoutMs 60_000 gives a 61_000
        // ms wait, and a missing config falls back to the same 61_000.
        val timeoutMs = (config?.timeoutMs ?: 60_000L) + 1_000L
        thread.join(timeoutMs)
        // If the worker is still alive, the caller gets a timeout failure, and anything the thread
        // later stores in the holders is ignored.
        if (thread.isAlive) {
            thread.interrupt()
            return failure("${request.nodeType} timed out")
        }
        // Exceptions thrown inside executeRequest, such as the require checks in imageBase64 or
        // network errors, arrive here and are turned into a failure envelope instead of
        // propagating.
        errorHolder[0]?.let { error ->
            return failure("${request.nodeType} failed: ${error.message ?: error.javaClass.simpleName}")
        }
        return resultHolder[0] ?: failure("${request.nodeType} returned no result")
    }

    /**
     * Checks run in order: config present, API key, model, then image support. The first unmet
     * check returns its failure before any network call is made.
     */
    private fun executeRequest(request: LlmAnalyzeRequest): JSONObject {
        val config = configFor(request)
            ?: return failure("${request.nodeType} runtime LLM config is missing")
        val provider = normalizedProvider(config.provider)
        if (config.apiKey.isBlank()) return failure("$provider API key is empty")
        if (config.model.isBlank()) return failure("$provider model is empty")
        if (request.nodeType == "llm.imageAnalyze" && !config.imageInputSupported) {
            return failure("Selected runtime LLM model does not support image input.")
        }
        // This rejection applies even when the manifest marks image input as supported, because
        // the "deepseek" body builder never attaches an image.
        if (request.nodeType == "llm.imageAnalyze" && provider == "deepseek") {
            return failure("DeepSeek runtime LLM image analysis is not supported.")
        }

        // A blank manifest endpoint falls back to the provider default, so "endpoint" only needs
        // setting to override it.
        val endpoint = config.endpoint.ifBlank { endpointFor(provider) }
        val body = bodyFor(provider, request, config)
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // configFor has already clamped timeoutMs to 1_000..120_000, so the same clamp here
            // only narrows the Long to an Int within that range.
            connectTimeout = config.timeoutMs.toInt().coerceIn(1_000, 120_000)
            readTimeout = config.timeoutMs.toInt().coerceIn(1_000, 120_000)
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // The "claude" provider authenticates with an x-api-key header plus a version header.
            // Every other provider gets a Bearer Authorization header.
            if (provider == "claude") {
                setRequestProperty("x-api-key", config.apiKey)
                setRequestProperty("anthropic-version", "2023-06-01")
            } else {
                setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            }
        }
        // statusCode is assigned inside the try. If writing or reading throws, the exception
        // leaves the method after finally runs, so the later uses only run once it is set.
        val statusCode: Int
        val responseText = try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode sends the request. A 2xx status reads the body from
            // inputStream, any other status from errorStream, and a null stream yields an empty
            // string.
            statusCode = connection.responseCode
            (
                if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                )?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally {
            // The connection is released whether or not sending the request or reading the response throws.
            connection.disconnect()
        }

        if (statusCode !in 200..299) {
            // Only the first 1200 characters of the error body are kept, which keeps the failure
            // message bounded.
            return failure("${request.nodeType} provider request failed: HTTP $statusCode\n${responseText.take(1200)}")
        }
        val raw = try {
            JSONObject(responseText)
        } catch (e: Exception) {
            return failure("${request.nodeType} provider response is not valid JSON")
        }
        // The model's reply must itself be a JSON object. The provider envelope (raw) and the
        // model's text (structured) are parsed separately.
        val outputText = extractResponseText(provider, raw).trim()
        if (outputText.isEmpty()) return failure("${request.nodeType} returned empty content")
        val structured = try {
            JSONObject(outputText)
        } catch (error: Exception) {
            return failure("${request.nodeType} structured output is not valid JSON: ${error.message ?: error.javaClass.simpleName}")
        }
        // A non-null string from validateStructuredFields is the first violation found, and it
        // becomes the failure message.
        validateStructuredFields(structured, request.outputFields)?.let { return failure(it) }
        return JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put("structured", structured)
                    .put("raw", raw)
                    .put("finishReason", finishReason(provider, raw))
                    .put("model", config.model)
                    .put("provider", provider),
            )
    }

    /**
     * Returns null when the manifest is missing, unparsable or lacks runtimeLlm.<key>. A null here
     * produces the "config is missing" failure in executeRequest and the default timeout in
     * analyze.
     */
    private fun configFor(request: LlmAnalyzeRequest): RuntimeLlmConfig? {
        val manifest = File(bundleDir, "manifest.json")
        if (!manifest.isFile) return null
        val manifestJson = try {
            JSONObject(manifest.readText())
        } catch (e: Exception) {
            return null
        }
        // Only "llm.imageAnalyze" reads the "image" section. Every other node type, including
        // "llm.textAnalyze", reads "text".
        val key = if (request.nodeType == "llm.imageAnalyze") "image" else "text"
        val config = manifestJson.optJSONObject("runtimeLlm")?.optJSONObject(key) ?: return null
        // Defaults and clamps: maxOutputTokens defaults to 600 within 1..4096, and timeoutMs
        // defaults to 60_000 within 1_000..120_000. A manifest value of 10 for timeoutMs becomes
        // 1_000.
        return RuntimeLlmConfig(
            provider = config.optString("provider"),
            model = config.optString("model"),
            apiKey = config.optString("apiKey"),
            imageInputSupported = config.optBoolean("imageInputSupported", false),
            maxOutputTokens = config.optInt("maxOutputTokens", 600).coerceIn(1, 4096),
            timeoutMs = config.optLong("timeoutMs", 60_000L).coerceIn(1_000L, 120_000L),
            endpoint = config.optString("endpoint").trim(),
        )
    }

    /**
     * The provider is already normalized, so anything other than "claude" or "deepseek" uses the
     * openAiBody format.
     */
    private fun bodyFor(provider: String, request: LlmAnalyzeRequest, config: RuntimeLlmConfig): String =
        when (provider) {
            "claude" -> claudeBody(request, config)
            "deepseek" -> chatCompletionBody(request, config)
            else -> openAiBody(request, config)
        }

    /**
     * Content order is image first (image nodes only), then the prompt text, all inside a single
     * user message.
     */
    private fun openAiBody(request: LlmAnalyzeRequest, config: RuntimeLlmConfig): String {
        val content = JSONArray()
        if (request.nodeType == "llm.imageAnalyze") {
            // A null imageArtifact becomes an empty object, so imageBase64 fails its empty-path
            // require and analyze reports that message.
            val artifact = request.imageArtifact ?: JSONObject()
            content.put(
                JSONObject()
                    .put("type", "input_image")
                    .put("image_url", imageDataUrl(artifact)),
            )
        }
        content.put(
            JSONObject()
                .put("type", "input_text")
                .put("text", userPrompt(request)),
        )
        return JSONObject()
            .put("model", config.model)
            .put("max_output_tokens", config.maxOutputTokens)
            .put(
                "input",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", content),
                ),
            )
            .toString()
    }

    /**
     * The image goes in as raw base64 with a separate media_type. A missing or blank mimeType
     * becomes image/png, the same default imageDataUrl uses.
     */
    private fun claudeBody(request: LlmAnalyzeRequest, config: RuntimeLlmConfig): String {
        val content = JSONArray()
        if (request.nodeType == "llm.imageAnalyze") {
            val artifact = request.imageArtifact ?: JSONObject()
            content.put(
                JSONObject()
                    .put("type", "image")
                    .put(
                        "source",
                        JSONObject()
                            .put("type", "base64")
                            .put("media_type", artifact.optString("mimeType", "image/png").ifBlank { "image/png" })
                            .put("data", imageBase64(artifact)),
                    ),
            )
        }
        content.put(
            JSONObject()
                .put("type", "text")
                .put("text", userPrompt(request)),
        )
        return JSONObject()
            .put("model", config.model)
            .put("max_tokens", config.maxOutputTokens)
            .put(
                "messages",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", content),
                ),
            )
            .toString()
    }

    /**
     * Text only: content is a plain string rather than an array of parts, and response_format asks
     * the service for a JSON object.
     */
    private fun chatCompletionBody(request: LlmAnalyzeRequest, config: RuntimeLlmConfig): String =
        JSONObject()
            .put("model", config.model)
            .put("max_tokens", config.maxOutputTokens)
            .put(
                "messages",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", userPrompt(request)),
                ),
            )
            .put("response_format", JSONObject().put("type", "json_object"))
            .toString()

    /**
     * Sections are joined by blank lines: instruction, input text (text nodes only), the JSON-only
     * rule, then the field list.
     */
    private fun userPrompt(request: LlmAnalyzeRequest): String {
        val parts = mutableListOf<String>()
        parts += "Task instruction:\n${request.instruction.trim()}"
        if (request.nodeType == "llm.textAnalyze") {
            parts += "Input text:\n${request.textToAnalyze}"
        }
        parts += "Return only one valid JSON object as the final answer. Do not wrap it in markdown."
        val fieldLines = mutableListOf<String>()
        // Non-object entries and entries with a blank name are skipped here, although
        // validateStructuredFields rejects them later. For example, {name:"label", type:"string",
        // description:"Button text", example:"OK"} becomes "- label (string): Button text Example:
        // OK".
        for (i in 0 until request.outputFields.length()) {
            val item = request.outputFields.optJSONObject(i) ?: continue
            val name = item.optString("name").trim()
            if (name.isBlank()) continue
            val type = item.optString("type").trim()
            val description = item.optString("description").trim()
            val line = buildString {
                append("- ")
                append(name)
                if (type.isNotBlank()) append(" ($type)")
                if (description.isNotBlank()) append(": $description")
                if (item.has("example")) append(" Example: ${item.opt("example")}")
            }
            fieldLines += line
        }
        // With no usable fields, the field-list section is left out entirely.
        if (fieldLines.isNotEmpty()) {
            parts += "Required top-level output fields. All listed fields are required:\n${fieldLines.joinToString("\n")}"
        }
        return parts.joinToString("\n\n")
    }

    private fun imageDataUrl(artifact: JSONObject): String {
        val mimeType = artifact.optString("mimeType", "image/png").ifBlank { "image/png" }
        return "data:$mimeType;base64,${imageBase64(artifact)}"
    }

    /**
     * Reads the whole file into memory and encodes it without line breaks. A blank path or a path
     * that is not a regular file throws IllegalArgumentException, which analyze reports as a
     * failure.
     */
    private fun imageBase64(artifact: JSONObject): String {
        val pathText = artifact.optString("path").trim()
        require(pathText.isNotBlank()) { "llm.imageAnalyze artifact path is empty" }
        val imageFile = File(pathText)
        require(imageFile.isFile) { "llm.imageAnalyze artifact is not a file: ${artifact.optString("fileName", imageFile.name)}" }
        return Base64.encodeToString(imageFile.readBytes(), Base64.NO_WRAP)
    }

    /**
     * "claude" joins the text parts of content with newlines, and "deepseek" takes the first
     * choice's message content. Anything missing yields an empty string, which executeRequest
     * reports as empty content.
     */
    private fun extractResponseText(provider: String, responseJson: JSONObject): String {
        if (provider == "claude") {
            val parts = mutableListOf<String>()
            val contentJson = responseJson.optJSONArray("content") ?: JSONArray()
            for (i in 0 until contentJson.length()) {
                val item = contentJson.optJSONObject(i) ?: continue
                if (item.optString("type") == "text") {
                    parts += item.optString("text")
                }
            }
            return parts.joinToString("\n")
        }
        if (provider == "deepseek") {
            return responseJson.optJSONArray("choices")
                ?.optJSONObject(0)
                ?.optJSONObject("message")
                ?.optString("content")
                ?: ""
        }
        // For the default provider, a non-blank output_text wins. Otherwise every non-blank text
        // found under output[].content[] is joined with newlines.
        val direct = responseJson.optString("output_text")
        if (direct.isNotBlank()) return direct
        val parts = mutableListOf<String>()
        val outputJson = responseJson.optJSONArray("output") ?: JSONArray()
        for (i in 0 until outputJson.length()) {
            val item = outputJson.optJSONObject(i) ?: continue
            val contentJson = item.optJSONArray("content") ?: continue
            for (j in 0 until contentJson.length()) {
                val contentItem = contentJson.optJSONObject(j) ?: continue
                val text = contentItem.optString("text")
                if (text.isNotBlank()) parts += text
            }
        }
        return parts.joinToString("\n")
    }

    /**
     * Missing fields give an empty string, so finishReason never blocks a success result.
     */
    private fun finishReason(provider: String, responseJson: JSONObject): String =
        when (provider) {
            "claude" -> responseJson.optString("stop_reason")
            "deepseek" -> responseJson.optJSONArray("choices")?.optJSONObject(0)?.optString("finish_reason").orEmpty()
            else -> responseJson.optString("status")
        }

    /**
     * Checks fields in order and returns at the first problem. Every field is required, and extra
     * keys in structured are allowed.
     */
    private fun validateStructuredFields(structured: JSONObject, fields: JSONArray): String? {
        for (i in 0 until fields.length()) {
            val item = fields.optJSONObject(i) ?: return "llm outputFields item is not an object"
            val name = item.optString("name").trim()
            val type = item.optString("type").trim()
            if (name.isBlank()) return "llm outputFields item is missing name"
            // has() is true for an explicit JSON null, so a field typed "null" passes when the
            // model returns null for it.
            if (!structured.has(name)) return "llm structured output is missing required field: $name"
            if (type.isNotBlank() && !valueMatchesType(structured.opt(name), type)) {
                return "llm structured output field type mismatch: $name"
            }
        }
        return null
    }

    /**
     * Unknown or blank types are accepted. For "rect", x=0.2 with width=0.9 fails because 1.1
     * exceeds 1.0, while x=0.2 with width=0.8 passes.
     */
    private fun valueMatchesType(value: Any?, type: String): Boolean =
        when (type) {
            "string" -> value is String
            "number", "integer" -> value is Number
            "bool", "boolean" -> value is Boolean
            "point" -> value is JSONObject && ratio(value, "x") != null && ratio(value, "y") != null
            "rect" -> value is JSONObject &&
                ratio(value, "x") != null &&
                ratio(value, "y") != null &&
                positiveRatio(value, "width") != null &&
                positiveRatio(value, "height") != null &&
                value.optDouble("x") + value.optDouble("width") <= 1.0 &&
                value.optDouble("y") + value.optDouble("height") <= 1.0
            "object" -> value is JSONObject
            "array" -> value is JSONArray
            "null" -> value == null || value == JSONObject.NULL
            else -> true
        }

    /**
     * Accepts 0.0 through 1.0 inclusive. Missing or non-numeric values become NaN and are
     * rejected.
     */
    private fun ratio(value: JSONObject, key: String): Double? {
        val number = value.optDouble(key, Double.NaN)
        return number.takeIf { !it.isNaN() && !it.isInfinite() && it in 0.0..1.0 }
    }

    /**
     * Like ratio but excludes zero, so a rect width or height of 0.0 fails.
     */
    private fun positiveRatio(value: JSONObject, key: String): Double? {
        val number = value.optDouble(key, Double.NaN)
        return number.takeIf { !it.isNaN() && !it.isInfinite() && it > 0.0 && it <= 1.0 }
    }

    /**
     * Matching ignores case and surrounding spaces. Any other value, including blank, is treated
     * as "openai".
     */
    private fun normalizedProvider(provider: String): String =
        when (provider.trim().lowercase()) {
            "claude" -> "claude"
            "deepseek" -> "deepseek"
            else -> "openai"
        }

    private fun endpointFor(provider: String): String =
        when (provider) {
            "claude" -> "https://api.anthropic.com/v1/messages"
            "deepseek" -> "https://api.deepseek.com/v1/chat/completions"
            else -> "https://api.openai.com/v1/responses"
        }

    /**
     * Builds the envelope {"success": false, "error": {"message": ...}}, the counterpart of the
     * success shape built at the end of executeRequest.
     */
    private fun failure(message: String): JSONObject =
        JSONObject()
            .put("success", false)
            .put("error", JSONObject().put("message", message))
}
