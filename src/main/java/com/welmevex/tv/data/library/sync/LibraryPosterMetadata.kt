/*
 * Gates poster metadata in two steps: isSupported checks that a sync response advertises a
 * posterMetadata level of at least VERSION, and isSafeUrl runs a raw poster URL string through
 * length, character and URI checks against the site host.
 */
package com.welmevex.tv.data.library.sync

import java.net.URI

import org.json.JSONObject

object LibraryPosterMetadata {
    const val VERSION = 1
    private val siteHost = "4k-film.lol"
    private const val MAX_URL_LENGTH = 2048

    fun isSupported(response: JSONObject): Boolean =
        response.optInt("posterMetadata", 0) >= VERSION

    // Accepts only plain https URLs on the site host (MirrorRepository's default mirror domain) or its
    // subdomains, with a non-blank path.
    fun isSafeUrl(raw: String): Boolean {
        // Strings shorter than 12 or longer than 2048 characters fail before any parsing happens.
        if (raw.length !in 12..MAX_URL_LENGTH) return false
        // Rejects spaces, control characters and DEL, so the URI parser never sees whitespace.
        if (raw.any { it.code < 0x21 || it.code == 0x7F }) return false
        if (!raw.startsWith("https://")) return false
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme == "https" &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            (uri.port == -1 || uri.port == 443) &&
            (host == siteHost || host.endsWith(".$siteHost")) &&
            !uri.rawPath.isNullOrBlank()
    }
}
