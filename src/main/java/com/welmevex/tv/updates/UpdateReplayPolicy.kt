/*
 * Decides whether a signed update offer may replace the recorded offer floor, checking version
 * code first, then the download digest, then issue time. Acceptance also requires the offer's
 * artifact fingerprint to equal the floor's stored one.
 */
package com.welmevex.tv.updates

import com.welmevex.tv.updates.security.UpdateManifest
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal object UpdateReplayPolicy {
    // A same-version offer is accepted only if it is the recorded one or a newer issue of the same artifact.
    fun accept(
        manifest: UpdateManifest,
        digest: String,
        floor: UpdateOfferFloor,
    ): Boolean = when {
        // Any higher version is accepted and any lower one rejected, whatever the digest.
        manifest.versionCode > floor.version -> true
        manifest.versionCode < floor.version -> false
        // For the same digest, a floor without an issue time accepts; otherwise the offer must
        // repeat that time and identity exactly.
        digest == floor.digest -> floor.issuedAt == null || (
            manifest.issuedAt == floor.issuedAt &&
                artifactIdentity(manifest) == floor.artifactIdentity
            )
        else -> manifest.issuedAt != null &&
            floor.issuedAt != null &&
            manifest.issuedAt > floor.issuedAt &&
            floor.artifactIdentity == artifactIdentity(manifest)
    }

    /**
     * Hashes every listed field except issuedAt, so a reissue of the same artifact keeps the same
     * identity.
     */
    fun artifactIdentity(manifest: UpdateManifest): String {
        val digest = MessageDigest.getInstance("SHA-256")
        listOf(
            manifest.channel.wireValue,
            manifest.packageName,
            manifest.versionName,
            manifest.versionCode.toString(),
            manifest.minSdk.toString(),
            manifest.supportedAbis.joinToString(","),
            manifest.releaseNotes,
            manifest.artifactUrl,
            manifest.sizeBytes.toString(),
            manifest.sha256,
            manifest.signerCertificateSha256,
            manifest.keyId,
        ).forEach { value ->
            val bytes = value.toByteArray(StandardCharsets.UTF_8)
            // Length prefix keeps adjacent fields from running into each other.
            digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            digest.update(bytes)
        }
        // Lowercase hex, two digits per byte, so always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
