/*
 * Holds a package name, a version code and a set of signer certificate digests.
 */
package com.welmevex.tv.updates.download

data class InstalledPackageIdentity(
    val packageName: String,
    val versionCode: Long,
    val signerCertificateSha256: Set<String>,
)
