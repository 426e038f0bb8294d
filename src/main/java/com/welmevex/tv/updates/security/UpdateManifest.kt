/*
 * Immutable description of one published update: target package and version, device requirements,
 * artifact location, expected size, digests and signing key.
 */
package com.welmevex.tv.updates.security

data class UpdateManifest(
    val channel: UpdateChannel,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val supportedAbis: List<String>,
    val releaseNotes: String,
    val artifactUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val signerCertificateSha256: String,
    val keyId: String,
    val issuedAt: Long? = null,
    val expiresAt: Long? = null
)
