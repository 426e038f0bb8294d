/*
 * Plain immutable record of the installed app, the device's SDK level and ABIs, and accepted
 * signer certificate digests.
 */
package com.welmevex.tv.updates.security

data class UpdateClientIdentity(
    val channel: UpdateChannel,
    val packageName: String,
    val installedVersionCode: Long,
    val sdkInt: Int,
    val supportedAbis: List<String>,
    val allowedSignerCertificateSha256: Set<String>
)
