package com.welmevex.tv.updates

import androidx.test.core.app.ApplicationProvider
import com.welmevex.tv.BuildConfig
import com.welmevex.tv.WelmevexApplication
import com.welmevex.tv.updates.download.DownloadFailure
import com.welmevex.tv.updates.download.DownloadOutcome
import com.welmevex.tv.updates.download.UpdateDownloadRepository
import com.welmevex.tv.updates.download.operationPartialFile
import com.welmevex.tv.updates.security.ManifestCheckResult
import com.welmevex.tv.updates.security.ManifestVerificationException
import com.welmevex.tv.updates.security.ManifestVerificationFailure
import com.welmevex.tv.updates.security.UpdateChannel
import com.welmevex.tv.updates.security.UpdateClientIdentity
import com.welmevex.tv.updates.security.UpdateManifest
import com.welmevex.tv.updates.security.UpdateManifestFetcher
import com.welmevex.tv.updates.security.VerifiedManifestEnvelope
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Update check and download against the update server stand-in, with the app's own configuration
 * (pointed at the stand-in by system properties), verifier and downloader: the refusals and the
 * resumed transfer that the start (UpdateShellTest) does not reach. The installed identity is given
 * here; AppStart gives the installed app its signer.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateServerTest {
    /**
     * Seconds since the epoch, the unit of issuedAt and expiresAt below.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * The seed is fixed, so the 300 000-byte artifact is the same on every run.
     */
    private val apk = Random(7).nextBytes(300_000)
    /**
     * The same value is published as the signer and allowed in the installed identity, so releases
     * signed for it pass the signer check.
     */
    private val signer = "ab".repeat(32)
    private val installed = UpdateClientIdentity(
        channel = UpdateChannel.fromWireValue(BuildConfig.UPDATE_CHANNEL)!!,
        packageName = BuildConfig.APPLICATION_ID,
        installedVersionCode = BuildConfig.VERSION_CODE.toLong(),
        sdkInt = 34,
        supportedAbis = listOf("arm64-v8a"),
        allowedSignerCertificateSha256 = setOf(signer),
    )

    @get:Rule
    val standIn = UpdateServerRule { BuildConfig.APPLICATION_ID }
    /**
     * The server is valid only after the rule's before() has run.
     */
    private val server get() = standIn.server
    private val app: WelmevexApplication get() = ApplicationProvider.getApplicationContext()

    // The worker's downloader and its partial file for generation 1 of one operation.
    private val downloader by lazy { app.updateDownloadRuntime.downloader() }
    private val part by lazy { operationPartialFile(UpdateDownloadRepository.downloadDirectory(app), OPERATION, 1) }

    /**
     * Defaults give version 12, issued a minute ago and valid for a day; the return value is the
     * signed manifest as bytes.
     */
    private fun publish(versionCode: Long = 12, issuedAt: Long = now - 60, expiresAt: Long = now + 86_400) =
        server.publishRelease(versionCode, "1.0.$versionCode", apk, signer, issuedAt, expiresAt, "Исправления")

    // As UpdateController.check: fetch from the configured URLs, verify with the runtime's verifier.
    private fun fetched() = UpdateManifestFetcher().fetchWithFallback(app.updateConfiguration.manifestUrls)

    private fun check(): ManifestCheckResult = app.updateDownloadRuntime.manifestVerifier.verify(fetched(), installed)

    private fun offered(): UpdateManifest =
        VerifiedManifestEnvelope.verify(fetched(), app.updateDownloadRuntime.manifestVerifier, installed).manifest

    /**
     * Null when check succeeds or throws anything other than a ManifestVerificationException.
     */
    private fun refusal(): ManifestVerificationFailure? =
        runCatching { check() }.exceptionOrNull().let { (it as? ManifestVerificationException)?.failure }

    @Test
    fun badSignatureAndExpiredManifestAreRefused() {
        val signed = String(publish(), Charsets.UTF_8)
        // Changing the release notes after signing must break the signature.
        server.putFile("manifest.json", signed.replace("Исправления", "Новые функции").toByteArray())
        assertEquals(ManifestVerificationFailure.INVALID_SIGNATURE, refusal())
        // A validity window from 40 to 10 days ago lies wholly in the past.
        publish(issuedAt = now - 40 * 86_400, expiresAt = now - 10 * 86_400)
        assertEquals(ManifestVerificationFailure.MANIFEST_OUT_OF_VALIDITY_WINDOW, refusal())
    }

    @Test
    fun replayedOlderIssueOfTheSameReleaseIsRefused() {
        // The floor is what UpdateController.acceptOffer stores for the offer it accepted.
        publish(issuedAt = now - 60)
        val accepted = VerifiedManifestEnvelope.verify(fetched(), app.updateDownloadRuntime.manifestVerifier, installed)
        // The floor keeps the accepted version, manifest digest, issue time (60 s ago) and
        // artifact identity.
        val floor = UpdateOfferFloor(
            accepted.manifest.versionCode, accepted.manifestDigest, accepted.manifest.issuedAt,
            UpdateReplayPolicy.artifactIdentity(accepted.manifest),
        )
        // The same release issued an hour ago is older than the floor's issue time, so it is
        // refused.
        publish(issuedAt = now - 3_600)
        val replayed = VerifiedManifestEnvelope.verify(fetched(), app.updateDownloadRuntime.manifestVerifier, installed)
        assertFalse(UpdateReplayPolicy.accept(replayed.manifest, replayed.manifestDigest, floor))
        // Issued 30 s ago, later than the floor, so it is accepted.
        publish(issuedAt = now - 30)
        val reissued = VerifiedManifestEnvelope.verify(fetched(), app.updateDownloadRuntime.manifestVerifier, installed)
        assertTrue(UpdateReplayPolicy.accept(reissued.manifest, reissued.manifestDigest, floor))
    }

    @Test
    fun downloadCutMidwayResumesWith206AndIsVerified() = runBlocking {
        publish()
        val manifest = offered()
        server.cutNextArtifactAfter = 100_000
        // A cut transfer yields RetryablePartial with the bytes kept so far and the ETag needed to
        // resume.
        val cut = downloader.download(manifest, part) as DownloadOutcome.RetryablePartial
        assertEquals(100_000L, cut.sizeBytes)
        val progress = mutableListOf<Long>()
        // The resume passes that ETag, and the callback records downloadedBytes on every progress
        // report.
        val done = downloader.download(manifest, part, cut.etag) { progress += it.downloadedBytes }
        // The transfer went on from the cut, not from zero, and the whole file matches the signed hash.
        assertEquals(100_000L, progress.first())
        assertEquals(manifest.sha256, (done as DownloadOutcome.Complete).sha256)
        assertArrayEquals(apk, part.readBytes())
    }

    @Test
    fun artifactNotMatchingSignedHashOrSizeIsRejected() = runBlocking {
        publish()
        val manifest = offered()
        val name = manifest.artifactUrl.substringAfterLast('/')
        // Adding one to the first byte keeps the size but changes the hash, giving HASH_MISMATCH
        // and removing the partial file.
        server.putFile(name, apk.copyOf().also { it[0] = (it[0] + 1).toByte() })
        assertEquals(DownloadOutcome.Rejected(DownloadFailure.HASH_MISMATCH), downloader.download(manifest, part))
        assertFalse(part.exists())
        // Appending one zero byte makes 300 001 bytes, one more than the signed size, which is
        // rejected as INVALID_RESPONSE.
        server.putFile(name, apk + 0)
        assertEquals(DownloadOutcome.Rejected(DownloadFailure.INVALID_RESPONSE), downloader.download(manifest, part))
    }

    private companion object {
        const val OPERATION = "0f8fad5b-d9cb-469f-a165-70867728950e"
    }
}
