/*
 * Wraps signed update-manifest bytes together with the manifest they verified to and a lowercase
 * SHA-256 hex digest of those bytes. Instances come only from verify, which bounds the size and
 * requires the verifier to report an available update, or from fromStored, which first matches a
 * saved digest and then calls verify. reverify repeats the digest and signature checks against a
 * new identity and requires the same manifest.
 */
package com.welmevex.tv.updates.security

import java.security.MessageDigest

class VerifiedManifestEnvelope private constructor(
    rawBytes: ByteArray,
    val manifest: UpdateManifest,
    val manifestDigest: String,
) {
    /**
     * Kept as a private copy, and rawBytes returns a fresh copy, so later writes to either caller
     * array leave the stored bytes unchanged.
     */
    private val signedBytes = rawBytes.copyOf()

    fun rawBytes(): ByteArray = signedBytes.copyOf()

    /**
     * Re-verifies the stored signed bytes against the current client identity.
     *
     * @throws IllegalArgumentException when local bytes were altered or no longer verify.
     */
    fun reverify(
        verifier: UpdateManifestVerifier,
        currentIdentity: UpdateClientIdentity,
    ): VerifiedManifestEnvelope {
        val raw = rawBytes()
        // Checks the digest before calling the verifier; on success a new envelope is returned and
        // this one is left as it was.
        require(sha256Hex(raw) == manifestDigest) { "Stored signed manifest bytes were changed" }
        val result = verifier.verify(raw, currentIdentity)
        require(result is ManifestCheckResult.UpdateAvailable) {
            "Manifest no longer describes an available update"
        }
        // A valid signature alone is not enough here: the newly parsed manifest must also equal
        // the one first verified.
        require(result.manifest == manifest) {
            "Reverified manifest does not match the original envelope"
        }
        return VerifiedManifestEnvelope(raw, result.manifest, sha256Hex(raw))
    }

    companion object {
        /**
         * 128 * 1024 = 131072 bytes, so verify rejects both empty input and anything larger.
         */
        const val MAX_SIGNED_BYTES = 128 * 1024

        fun verify(
            rawBytes: ByteArray,
            verifier: UpdateManifestVerifier,
            identity: UpdateClientIdentity,
        ): VerifiedManifestEnvelope {
            require(rawBytes.isNotEmpty() && rawBytes.size <= MAX_SIGNED_BYTES) {
                "Signed manifest envelope must be between 1 byte and 128 KiB"
            }
            val raw = rawBytes.copyOf()
            return when (val result = verifier.verify(raw, identity)) {
                is ManifestCheckResult.UpdateAvailable -> VerifiedManifestEnvelope(
                    rawBytes = rawBytes,
                    manifest = result.manifest,
                    manifestDigest = sha256Hex(rawBytes),
                )
                else -> throw IllegalArgumentException("Manifest does not describe an available update")
            }
        }

        fun fromStored(
            rawBytes: ByteArray,
            expectedDigest: String,
            verifier: UpdateManifestVerifier,
            identity: UpdateClientIdentity,
        ): VerifiedManifestEnvelope {
            require(sha256Hex(rawBytes) == expectedDigest) {
                "Stored signed manifest digest does not match"
            }
            return verify(rawBytes, verifier, identity)
        }

        /**
         * Produces two hex characters per byte, 64 characters in all, which is the form that
         * fromStored and reverify compare against.
         */
        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }
    }
}
