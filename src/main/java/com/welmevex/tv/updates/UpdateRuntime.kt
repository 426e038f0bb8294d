/*
 * Supplies the update download flow with a manifest verifier, the running app's identity, a
 * downloader and an APK inspector, all bound to this app's own package. Construction needs updates
 * enabled and a public key, and registers that key under its SHA-256 hex as its key id.
 * currentIdentity builds on installedIdentity, which reads the single signing certificate through
 * PackageManager; both throw instead of returning a partial identity.
 */
package com.welmevex.tv.updates

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.welmevex.tv.BuildConfig
import com.welmevex.tv.updates.download.InstalledPackageIdentity
import com.welmevex.tv.updates.download.UpdateApkDownloader
import com.welmevex.tv.updates.download.UpdateArtifactInspector
import com.welmevex.tv.updates.download.UpdateDownloadRepository
import com.welmevex.tv.updates.download.UpdateDownloadRuntime
import com.welmevex.tv.updates.security.UpdateChannel
import com.welmevex.tv.updates.security.UpdateClientIdentity
import com.welmevex.tv.updates.security.UpdateManifestVerifier
import okhttp3.OkHttpClient
import java.security.MessageDigest

internal class UpdateRuntime(
    private val context: Context,
    config: UpdateConfiguration,
) : UpdateDownloadRuntime {
    override val manifestVerifier: UpdateManifestVerifier

    init {
        // A disabled configuration throws IllegalArgumentException here, so this runtime is never
        // built for it.
        require(config.enabled)
        val publicKey = requireNotNull(config.publicKey)
        // Only one key is trusted, keyed by the hex SHA-256 of its own bytes.
        manifestVerifier = UpdateManifestVerifier(
            mapOf(sha256(publicKey) to publicKey),
            true,
        )
    }

    override fun currentIdentity(): UpdateClientIdentity {
        // The channel is the build's, and a failed wire-value lookup throws rather than falling back.
        val expectedChannel = requireNotNull(UpdateChannel.fromWireValue(BuildConfig.UPDATE_CHANNEL))
        val identity = installedIdentity(context.packageName)
        // Throws IllegalStateException when the package belongs to another channel's application
        // id or the signer set is not exactly one.
        check(identity.packageName == expectedChannel.applicationId && identity.signerCertificateSha256.size == 1) {
            "Installed package identity or signer is unexpected"
        }
        return UpdateClientIdentity(
            channel = expectedChannel,
            packageName = identity.packageName,
            installedVersionCode = identity.versionCode,
            sdkInt = Build.VERSION.SDK_INT,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
            allowedSignerCertificateSha256 = identity.signerCertificateSha256,
        )
    }

    override fun installedIdentity(packageName: String): InstalledPackageIdentity {
        // Refuses any package other than the running app, so inspection cannot reach other
        // installed apps.
        require(packageName == context.packageName) { "Update attempted to inspect another package" }
        // GET_SIGNING_CERTIFICATES, signingInfo and longVersionCode all require API 28.
        val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signingInfo = requireNotNull(packageInfo.signingInfo) { "Installed package is unsigned" }
        // With several signers, apkContentsSigners would list them all, so this case is rejected
        // first.
        check(!signingInfo.hasMultipleSigners()) { "Multiple APK signers are unsupported" }
        val signatures = signingInfo.apkContentsSigners.orEmpty()
        check(signatures.size == 1) { "Expected exactly one installed APK signer" }
        return InstalledPackageIdentity(
            packageName = packageName,
            versionCode = packageInfo.longVersionCode,
            signerCertificateSha256 = setOf(sha256(signatures.single().toByteArray())),
        )
    }

    /**
     * Each call builds a new OkHttpClient that writes into the app's download directory.
     */
    override fun downloader(): UpdateApkDownloader = UpdateApkDownloader(
        client = OkHttpClient(),
        privateDirectory = UpdateDownloadRepository.downloadDirectory(context),
    )

    override fun artifactInspector(
        identity: UpdateClientIdentity,
        manifestDigest: String,
    ): UpdateArtifactInspector = UpdateArtifactInspector(context.packageManager, identity, manifestDigest)

    /**
     * Lowercase hex with two digits per byte, giving 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
