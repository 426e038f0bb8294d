/*
 * Downloads a size-capped version policy over HTTPS, or plain HTTP to loopback, trying the URLs in
 * order. fetch checks the URL and sends a GET with redirects disabled. It maps a bad status, an
 * empty body, an oversized body or an I/O error to a VersionPolicyFetchException that carries a
 * failure kind. fetchWithFallback moves to the next URL on every kind except INVALID_URL, which
 * ends the loop at once. The companion derives policy URLs from update manifest URLs by swapping
 * the file name in the same directory.
 */
package com.welmevex.tv.versioncontrol

import java.io.IOException
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class VersionPolicyFetcher(
    client: OkHttpClient = OkHttpClient(),
    private val maxBytes: Int = MAX_POLICY_BYTES,
) {
    /**
     * With redirects off, a 3xx response is not successful, so it fails as HTTP_STATUS instead of
     * being followed to another location.
     */
    private val client = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun fetchWithFallback(urls: List<String>): ByteArray {
        require(urls.isNotEmpty()) { "At least one policy URL is required" }
        var lastError: VersionPolicyFetchException? = null
        for (url in urls) {
            try {
                return fetch(url)
            } catch (error: VersionPolicyFetchException) {
                lastError = error
                // For example, given a malformed first URL and a good second one, this throws
                // without trying the second. With a 503 on the first URL and a 200 on the second,
                // the second body is returned.
                if (error.failure == VersionPolicyFetchFailure.INVALID_URL) throw error
            }
        }
        // The list is non-empty and each pass either returns or sets lastError, so this is
        // non-null and holds the last URL's error.
        throw requireNotNull(lastError)
    }

    fun fetch(url: String): ByteArray {
        // Only HTTPS is accepted, except plain HTTP to the local host; credentials, query and fragment are rejected.
        val httpUrl = url.toHttpUrlOrNull()?.takeIf { parsed ->
            (parsed.isHttps || (parsed.scheme == "http" && parsed.host in setOf("127.0.0.1", "localhost"))) &&
                parsed.username.isEmpty() &&
                parsed.password.isEmpty() &&
                parsed.query == null &&
                parsed.fragment == null
        } ?: throw VersionPolicyFetchException(
            VersionPolicyFetchFailure.INVALID_URL,
            "Invalid policy URL"
        )
        try {
            client.newCall(
                Request.Builder()
                    .url(httpUrl)
                    .header("Accept", "application/json")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    throw VersionPolicyFetchException(
                        VersionPolicyFetchFailure.HTTP_STATUS,
                        "Policy HTTP ${response.code}"
                    )
                }
                // A missing body counts the same as a zero-length one.
                val body = response.body ?: throw VersionPolicyFetchException(
                    VersionPolicyFetchFailure.EMPTY_BODY,
                    "Policy body is empty"
                )
                val source = body.source()
                // Buffer one byte past the limit to detect oversized bodies without reading them fully.
                source.request(maxBytes + 1L)
                // For a policy the limit is 32 * 1024 = 32,768 bytes, and the request above asks for
                // 32,769. Buffering more than the limit means the body is too large.
                if (source.buffer.size > maxBytes) {
                    throw VersionPolicyFetchException(
                        VersionPolicyFetchFailure.TOO_LARGE,
                        "Policy body is too large"
                    )
                }
                // The request came back short, so the source is exhausted and this reads at most
                // maxBytes bytes.
                return source.readByteArray().takeIf { it.isNotEmpty() }
                    ?: throw VersionPolicyFetchException(
                        VersionPolicyFetchFailure.EMPTY_BODY,
                        "Policy body is empty"
                    )
            }
        } catch (error: VersionPolicyFetchException) {
            // These are IOExceptions, so without this catch the next one would rewrap them as
            // NETWORK.
            throw error
        } catch (error: IOException) {
            // Connect, timeout and read errors become NETWORK, with the original kept as the
            // cause.
            throw VersionPolicyFetchException(
                VersionPolicyFetchFailure.NETWORK,
                "Policy network failure",
                error
            )
        }
    }

    companion object {
        private const val MAX_POLICY_BYTES = 32 * 1024

        fun urlsFromManifestUrls(manifestUrls: List<String>): List<String> = manifestUrls.map { rawUrl ->
            val parsed = URI(rawUrl)
            require(parsed.path.endsWith("/manifest.json")) {
                "Unexpected update manifest path: ${parsed.path}"
            }
            URI(
                parsed.scheme,
                parsed.userInfo,
                parsed.host,
                parsed.port,
                parsed.path.removeSuffix("manifest.json") + "version-policy.json",
                null,
                null
            ).toString()
        }
    }
}
