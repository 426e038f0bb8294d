/*
 * Supplies the download machinery: manifest verifier, downloader, artifact inspector, installed
 * and current identities. Its checkpoint hook does nothing by default.
 */
package com.welmevex.tv.updates.download

import com.welmevex.tv.updates.security.UpdateClientIdentity
import com.welmevex.tv.updates.security.UpdateManifestVerifier

interface UpdateDownloadRuntime {
    val manifestVerifier: UpdateManifestVerifier
    fun downloader(): UpdateApkDownloader
    /**
     * The repository requests an inspector for each check, passing the current identity and the
     * record's stored manifest digest.
     */
    fun artifactInspector(
        identity: UpdateClientIdentity,
        manifestDigest: String
    ): UpdateArtifactInspector
    fun installedIdentity(
        packageName: String
    ): InstalledPackageIdentity
    fun currentIdentity(): UpdateClientIdentity

    /** Called at a download checkpoint; does nothing by default. */
    suspend fun onCheckpoint(
        checkpoint: UpdateDownloadCheckpoint,
        record: UpdateDownloadRecord
    ) = Unit
}
