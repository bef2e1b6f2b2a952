package com.dallatec.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

interface AndroidAgentLicenseHttpClient {
    /**
     * Posts body as JSON and returns the response JSON; throws with the server's message on a
     * non-2xx answer.
     */
    fun postJson(url: String, body: JSONObject, headers: Map<String, String> = emptyMap()): JSONObject
}

class AndroidAgentLicenseHttpUrlConnectionClient : AndroidAgentLicenseHttpClient {
    override fun postJson(url: String, body: JSONObject, headers: Map<String, String>): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            // The manager signs body.toString(), so exactly that text is sent.
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // The backend answers {"error": "..."}; other bodies fall back to the status code.
                val message = runCatching { JSONObject(responseText).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(message.ifBlank { "Android Agent backend returned HTTP $statusCode." })
            }
            return JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }
}
