package com.dallatec.agent

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// X.509 SubjectPublicKeyInfo header of an Ed25519 key; the raw 32-byte key follows it.
private val ED25519_X509_PREFIX = byteArrayOf(
    0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
)

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.jsonStringArray(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}

/**
 * URL-safe Base64 with or without padding; null when the text is not Base64.
 */
internal fun decodeBase64Url(value: String): ByteArray? {
    return runCatching { Base64.getUrlDecoder().decode(value.trim()) }.getOrNull()
}

/**
 * The key is the raw 32 bytes in Base64, as createIdentity writes it; null when it is not.
 */
internal fun decodeEd25519PublicKey(value: String): PublicKey? {
    val raw = runCatching { Base64.getDecoder().decode(value.trim()) }.getOrNull() ?: return null
    if (raw.size != 32) return null
    return runCatching {
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + raw))
    }.getOrNull()
}

/**
 * The key is its PKCS#8 encoding in Base64; null when it is not.
 */
internal fun decodeEd25519PrivateKey(value: String): PrivateKey? {
    val encoded = runCatching { Base64.getDecoder().decode(value.trim()) }.getOrNull() ?: return null
    return runCatching {
        KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(encoded))
    }.getOrNull()
}

/**
 * The raw key is the last 32 bytes of the X.509 encoding.
 */
internal fun rawEd25519PublicKey(x509Encoded: ByteArray): ByteArray {
    return x509Encoded.copyOfRange(x509Encoded.size - 32, x509Encoded.size)
}

/**
 * The text the licence signature covers: the signed fields in this fixed order, as compact JSON,
 * without the signature itself.
 */
internal fun canonicalLicensePayload(license: JSONObject): String {
    return JSONObject()
        .put("agentId", license.optString("agentId"))
        .put("profileId", license.optString("profileId"))
        .put("flowBundleId", license.optString("flowBundleId"))
        .put("premiumNodeTypes", JSONArray(license.optJSONArray("premiumNodeTypes").jsonStringArray()))
        .put("expiresAt", license.optString("expiresAt"))
        .put("signatureAlgorithm", license.optString("signatureAlgorithm"))
        .toString()
}
