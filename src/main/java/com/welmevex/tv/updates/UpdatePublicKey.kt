/*
 * Decodes an Ed25519 public key from unpadded URL-safe Base64 and returns null for any malformed
 * text or decoding failure.
 */
package com.welmevex.tv.updates

import java.util.Base64

internal object UpdatePublicKey {
    private const val ED25519_BYTES = 32
    /**
     * Forty-three characters carry 258 bits, two more than 32 bytes need.
     */
    private val encodedShape = Regex("[A-Za-z0-9_-]{43}")

    fun decode(encoded: String): ByteArray? {
        if (!encodedShape.matches(encoded)) return null
        val decoded = runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull() ?: return null
        // Only canonical unpadded URL-safe encodings of a 32-byte key are accepted.
        return decoded.takeIf {
            it.size == ED25519_BYTES &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(it) == encoded
        }
    }
}
