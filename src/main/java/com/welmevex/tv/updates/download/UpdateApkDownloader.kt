/*
 * Downloads an update APK named by a manifest into a private ".part" file, resumes a partial file
 * when a strong ETag is available, and checks the size and SHA-256 before reporting success. The
 * constructor builds a stricter copy of the caller's client: no cookies, no credentials, no
 * redirects, no content encoding, and a call timeout equal to the wall-clock deadline. download
 * runs on the IO dispatcher. It checks the manifest size, the destination and the URL, then
 * chooses between a fresh request and a ranged one. It checks response headers through
 * UpdateDownloadPolicy, streams the body with cancellation checks, and finally hashes the whole
 * file.
 */
package com.welmevex.tv.updates.download

import com.welmevex.tv.updates.security.UpdateManifest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default wallClockDeadlineMillis is 2 × 60 × 60,000 = 7,200,000 ms, which is two hours. It
 * bounds a whole call, including reading the body.
 */
class UpdateApkDownloader(
    client: OkHttpClient,
    private val privateDirectory: File,
    private val wallClockDeadlineMillis: Long = 2 * 60L * 60_000L,
) {
    /**
     * Because redirects are not followed, a 3xx response reaches the catch-all status branch in
     * download, which deletes the file and rejects. The network interceptor drops credential
     * headers even if the caller's client or its interceptors added them.
     */
    internal val safeClient: OkHttpClient = client.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(wallClockDeadlineMillis, TimeUnit.MILLISECONDS)
        // Strip credentials and request an unencoded body on every network hop.
        .addNetworkInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .removeHeader("Authorization")
                    .removeHeader("Proxy-Authorization")
                    .removeHeader("Cookie")
                    .header("Accept-Encoding", "identity")
                    .build(),
            )
        }
        .build()

    /**
     * The opt-in is needed for the invokeOnCompletion overload that takes onCancelling and
     * invokeImmediately.
     */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun download(
        manifest: UpdateManifest,
        destination: File,
        priorStrongEtag: String? = null,
        onProgress: suspend (DownloadProgress) -> Unit = {},
    ): DownloadOutcome = withContext(Dispatchers.IO) {
        // The signed size must be between 1 and 2,147,483,648 bytes (2 GiB). A zero or negative
        // size is also reported as FILE_TOO_LARGE.
        if (manifest.sizeBytes !in 1..2_147_483_648L) {
            return@withContext DownloadOutcome.Rejected(DownloadFailure.FILE_TOO_LARGE)
        }
        // A destination outside the private directory is reported as INVALID_URL, not as a
        // separate failure.
        if (!isPrivateDestination(destination)) {
            return@withContext DownloadOutcome.Rejected(DownloadFailure.INVALID_URL)
        }
        val artifactUri = runCatching { URI(manifest.artifactUrl) }.getOrNull()
        val artifactUrl = manifest.artifactUrl.toHttpUrlOrNull()
        val scheme = artifactUri?.scheme
        val host = artifactUri?.host
        if (
            artifactUri == null ||
            scheme == null ||
            !scheme.equals("https", ignoreCase = true) ||
            host == null ||
            host.isBlank() ||
            artifactUri.rawUserInfo != null ||
            artifactUri.rawQuery != null ||
            artifactUri.rawFragment != null ||
            !(artifactUri.rawPath ?: "").endsWith(".apk", ignoreCase = true) ||
            artifactUrl == null ||
            !artifactUrl.isHttps
        ) {
            return@withContext DownloadOutcome.Rejected(DownloadFailure.INVALID_URL)
        }
        val downloadDirectory = destination.parentFile
            ?: return@withContext DownloadOutcome.Rejected(DownloadFailure.INVALID_URL)
        if (!downloadDirectory.exists() && !downloadDirectory.mkdirs()) {
            return@withContext DownloadOutcome.Rejected(DownloadFailure.IO)
        }
        // The free-space check uses the full signed size even when resuming, so a resume needs
        // more space than it will actually write.
        if (downloadDirectory.usableSpace < manifest.sizeBytes) {
            return@withContext DownloadOutcome.Rejected(DownloadFailure.INSUFFICIENT_SPACE)
        }

        // A local file already at or above the signed size is deleted rather than trusted. For
        // example, with a signed size of 100, a 100-byte leftover is removed and downloaded again.
        var localSize = destination.takeIf { it.isFile }?.length() ?: 0L
        if (localSize < 0L || localSize >= manifest.sizeBytes) {
            destination.delete()
        }
        localSize = destination.takeIf { it.isFile }?.length() ?: 0L
        // A resume tag exists only when partial bytes remain and priorStrongEtag passes
        // validation. runCatching turns a rejected tag into null.
        var resumeEtag = if (localSize > 0L) {
            runCatching { UpdateDownloadPolicy.validateStrongEtag(listOfNotNull(priorStrongEtag)) }.getOrNull()
        } else {
            null
        }
        // Partial bytes without a usable tag are discarded, so the request asks for the whole
        // file.
        if (localSize > 0L && resumeEtag == null) {
            destination.delete()
        }
        localSize = if (destination.isFile && resumeEtag != null) destination.length() else 0L
        val requestBuilder = Request.Builder()
            .url(artifactUrl)
            .header("Accept-Encoding", "identity")
        // If-Range makes the server send a full 200 if the entity changed. For example, 40 bytes
        // held locally gives "Range: bytes=40-".
        if (localSize > 0L) {
            requestBuilder.header("Range", "bytes=$localSize-")
            requestBuilder.header("If-Range", resumeEtag!!)
        }
        val request = requestBuilder.get().build()

        // lastEtag is the tag carried in progress reports and in retry outcomes from the catch
        // blocks.
        var lastEtag = resumeEtag
        val deadlineCall = safeClient.newCall(request)
        // With onCancelling set, the handler fires as soon as the job starts cancelling,
        // cancelling the blocking OkHttp call so execute or read stops. invokeImmediately runs it
        // at once if the job is already cancelling.
        val cancellationHandle = coroutineContext[Job]?.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) { cause ->
            if (cause is CancellationException) deadlineCall.cancel()
        }
        try {
            deadlineCall.execute().use { response ->
                when (response.code) {
                    200, 206 -> Unit
                    // 408 and 429 are treated as transient. Any partial file and the caller's
                    // prior tag are kept for a later retry.
                    408, 429 -> return@withContext DownloadOutcome.RetryableFailure(
                        failure = DownloadFailure.HTTP_STATUS,
                        file = destination.takeIf { it.isFile && it.length() > 0L },
                        sizeBytes = destination.takeIf { it.isFile }?.length() ?: 0L,
                        etag = priorStrongEtag,
                    )
                    in 500..Int.MAX_VALUE -> return@withContext DownloadOutcome.RetryableFailure(
                        failure = DownloadFailure.HTTP_STATUS,
                        file = destination.takeIf { it.isFile && it.length() > 0L },
                        sizeBytes = destination.takeIf { it.isFile }?.length() ?: 0L,
                        etag = priorStrongEtag,
                    )
                    else -> {
                        // Every other status, such as 3xx or 416, deletes the local file and ends
                        // the attempt.
                        destination.delete()
                        return@withContext DownloadOutcome.Rejected(DownloadFailure.HTTP_STATUS)
                    }
                }

                UpdateDownloadPolicy.validateIdentityEncoding(response.headers)
                val append = if (localSize > 0L) {
                    val headerLength = UpdateDownloadPolicy.singleOptionalLong(response.headers, "Content-Length")
                    // For example, with a signed size of 100 and 40 bytes held, a 206 should carry
                    // 60 bytes and a 200 should carry 100.
                    val expectedRemaining = if (response.code == 206) manifest.sizeBytes - localSize else manifest.sizeBytes
                    if (headerLength != null && headerLength != expectedRemaining) {
                        throw DownloadPolicyException(
                            DownloadFailure.INVALID_RESPONSE,
                            "Content-Length does not match expected response length",
                        )
                    }
                    // resumeEtag is non-null here because localSize stays above zero only when a
                    // resume tag was set.
                    when (
                        val resume = UpdateDownloadPolicy.validateResumeResponse(
                            statusCode = response.code,
                            headers = response.headers,
                            offset = localSize,
                            signedSizeBytes = manifest.sizeBytes,
                            priorStrongEtag = resumeEtag!!,
                            actualBodyBytes = expectedRemaining,
                        )
                    ) {
                        is UpdateDownloadPolicy.ResumeResponse.Append -> true
                        is UpdateDownloadPolicy.ResumeResponse.RestartFromZero -> false
                    }
                } else {
                    // No Range header was sent, so a 206 cannot be a valid answer.
                    if (response.code != 200) {
                        throw DownloadPolicyException(
                            DownloadFailure.INVALID_RESPONSE,
                            "Unsolicited partial response",
                        )
                    }
                    val headerLength = UpdateDownloadPolicy.singleOptionalLong(response.headers, "Content-Length")
                    if (headerLength != null && headerLength != manifest.sizeBytes) {
                        throw DownloadPolicyException(
                            DownloadFailure.INVALID_RESPONSE,
                            "Content-Length does not match signed size",
                        )
                    }
                    false
                }
                // When restarting from zero, the file is truncated before any body bytes are
                // written.
                if (!append) destination.writeBytes(byteArrayOf())
                val body = response.body ?: throw DownloadPolicyException(
                    DownloadFailure.INVALID_RESPONSE,
                    "Response body is empty",
                )
                val expectedBodyBytes = if (append) {
                    manifest.sizeBytes - localSize
                } else {
                    manifest.sizeBytes
                }
                val responseEtags = response.headers.values("ETag")
                // A missing ETag becomes null, and a present one must pass strong-tag validation.
                val responseEtag = if (responseEtags.isEmpty()) {
                    null
                } else {
                    UpdateDownloadPolicy.validateStrongEtag(responseEtags)
                }
                // After a 200 restart, progress counts from zero instead of from the discarded
                // partial size.
                localSize = if (append) localSize else 0L
                lastEtag = if (append && responseEtag == null) resumeEtag else responseEtag
                onProgress(DownloadProgress(localSize, manifest.sizeBytes, lastEtag))

                // When appending, resumeEtag is non-null, so a 206 with no ETag or a different
                // ETag is rejected and the file is deleted.
                if (append && responseEtag != resumeEtag) {
                    throw DownloadPolicyException(
                        DownloadFailure.INVALID_RESPONSE,
                        "Resume ETag changed",
                    )
                }

                // written counts only this response's body bytes. A chunk that would exceed the
                // expected count aborts before it is written.
                var written = 0L
                FileOutputStream(destination, append).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            // ensureActive throws CancellationException, which the outer catch
                            // turns into Cancelled and leaves the partial file in place.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            written += read
                            if (written > expectedBodyBytes) {
                                throw DownloadPolicyException(
                                    DownloadFailure.INVALID_RESPONSE,
                                    "Response exceeded signed size",
                                )
                            }
                            output.write(buffer, 0, read)
                            // Each chunk is flushed, and the final sync forces the data to storage
                            // before the length check below.
                            output.flush()
                            onProgress(
                                DownloadProgress(
                                    downloadedBytes = localSize + written,
                                    totalBytes = manifest.sizeBytes,
                                    strongEtag = lastEtag,
                                ),
                            )
                        }
                        output.fd.sync()
                    }
                }

                // A short body or a wrong total length is retryable, keeping the bytes on disk and
                // the last tag.
                if (written != expectedBodyBytes || destination.length() != manifest.sizeBytes) {
                    val downloaded = destination.takeIf { it.isFile }?.length() ?: 0L
                    return@withContext DownloadOutcome.RetryableFailure(
                        failure = DownloadFailure.IO,
                        file = destination.takeIf { downloaded > 0L },
                        sizeBytes = downloaded,
                        etag = lastEtag,
                    )
                }
                // The hash covers the whole file, including bytes kept from an earlier attempt, so
                // a bad resumed prefix is still caught.
                val hasher = MessageDigest.getInstance("SHA-256")
                destination.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        hasher.update(buffer, 0, read)
                    }
                }
                // The digest is lowercase hex, so the comparison with manifest.sha256 is
                // case-sensitive.
                val sha256 = hasher.digest().joinToString("") { "%02x".format(it) }
                if (sha256 != manifest.sha256) {
                    destination.delete()
                    return@withContext DownloadOutcome.Rejected(DownloadFailure.HASH_MISMATCH)
                }
                DownloadOutcome.Complete(
                    file = destination,
                    sizeBytes = manifest.sizeBytes,
                    sha256 = sha256,
                    etag = responseEtag ?: resumeEtag.takeIf { append },
                )
            }
        } catch (_: CancellationException) {
            // Cancellation keeps the partial file so a later call can resume it.
            DownloadOutcome.Cancelled
        } catch (error: DownloadPolicyException) {
            // Policy violations delete the file, so no partial data from a bad response is reused.
            destination.delete()
            DownloadOutcome.Rejected(error.failure)
        } catch (_: IOException) {
            // Cancelling the OkHttp call from the job handler surfaces as IOException, so an
            // inactive coroutine is reported as Cancelled rather than as an I/O failure.
            if (!coroutineContext.isActive) {
                DownloadOutcome.Cancelled
            } else {
                val partialBytes = destination.takeIf { it.isFile }?.length() ?: 0L
                val retryEtag = lastEtag
                // For example, with a signed size of 100, holding 40 bytes with a known tag gives
                // RetryablePartial. Holding 0 bytes gives RetryableFailure, and the empty file is
                // deleted.
                if (partialBytes in 1..<manifest.sizeBytes && retryEtag != null) {
                    DownloadOutcome.RetryablePartial(destination, partialBytes, retryEtag)
                } else {
                    if (partialBytes == 0L) destination.delete()
                    DownloadOutcome.RetryableFailure(
                        failure = DownloadFailure.IO,
                        file = destination.takeIf { partialBytes > 0L },
                        sizeBytes = partialBytes,
                        etag = retryEtag,
                    )
                }
            }
        } finally {
            // The job handler is disposed on every exit, so it cannot cancel a finished call
            // later.
            cancellationHandle?.dispose()
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks, and only a direct child ending in ".part" passes.
     * For example, a file named x.part inside a subfolder of privateDirectory is rejected, and a
     * failure to canonicalize also returns false.
     */
    internal fun isPrivateDestination(destination: File): Boolean {
        val directory = runCatching { privateDirectory.canonicalFile }.getOrNull() ?: return false
        val destinationFile = runCatching { destination.canonicalFile }.getOrNull() ?: return false
        return destinationFile.parentFile == directory && destinationFile.name.endsWith(".part")
    }

}
