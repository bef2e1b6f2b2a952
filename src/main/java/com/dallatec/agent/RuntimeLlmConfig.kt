package com.dallatec.agent

/**
 * The manifest's runtimeLlm text or image section; a blank endpoint means the provider's own
 * address.
 */
internal data class RuntimeLlmConfig(
    val provider: String,
    val model: String,
    val apiKey: String,
    val imageInputSupported: Boolean,
    val maxOutputTokens: Int,
    val timeoutMs: Long,
    val endpoint: String = "",
)
