/*
 * Checks an Ed25519 signature over a message using a raw public key. Keys that are not 32 bytes or
 * signatures that are not 64 bytes return false at once, and any exception during setup or
 * verification also returns false instead of propagating.
 */
package com.welmevex.tv.updates.security

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

internal object Ed25519ManifestSignature {
    fun verify(message: ByteArray, rawPublicKey: ByteArray, signature: ByteArray): Boolean {
        if (rawPublicKey.size != 32 || signature.size != 64) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(rawPublicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (_: Exception) {
            false
        }
    }
}
