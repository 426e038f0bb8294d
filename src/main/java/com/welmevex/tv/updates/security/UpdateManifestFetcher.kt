package com.welmevex.tv.updates.security

import com.welmevex.tv.versioncontrol.VersionPolicyFetchException
import com.welmevex.tv.versioncontrol.VersionPolicyFetcher
import okhttp3.OkHttpClient

/**
 * Fetches the signed update manifest bytes, trying each URL in turn, with the same rules as the
 * version policy fetch (no redirects, https or loopback http, bounded body).
 */
class UpdateManifestFetcher(client: OkHttpClient = OkHttpClient()) {
    private val fetcher = VersionPolicyFetcher(client, MAX_MANIFEST_BYTES)

    fun fetchWithFallback(urls: List<String>): ByteArray = try {
        fetcher.fetchWithFallback(urls)
    } catch (error: VersionPolicyFetchException) {
        throw UpdateManifestFetchException(UpdateManifestFetchFailure.valueOf(error.failure.name), error.message ?: "", error)
    }
}
