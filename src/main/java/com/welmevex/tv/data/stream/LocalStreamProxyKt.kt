@file:JvmName("LocalStreamProxyKt")

package com.welmevex.tv.data.stream

import java.net.URI

/**
 * Rewrites an HLS playlist so every media/variant/key URI points back at the
 * proxy via [toProxyUrl]. Relative URIs are resolved against [playlistUrl]
 * first. Pure text rewrite.
 */
fun rewriteHlsPlaylistUrls(
    body: String,
    playlistUrl: String,
    toProxyUrl: (String) -> String,
): String {
    val base = try { URI(playlistUrl) } catch (_: Exception) { null }
    fun resolve(uri: String): String =
        if (uri.startsWith("http://") || uri.startsWith("https://")) uri
        else base?.let {
            try { it.resolve(uri).toString() } catch (_: Exception) { uri }
        } ?: uri

    return body.split('\n').joinToString("\n") { rawLine ->
        val line = rawLine.trim()
        if (line.isEmpty()) rawLine
        else if (line.startsWith("#")) {
            // Tag lines may carry URI="..." attributes (#EXT-X-KEY, #EXT-X-MAP,
            // #EXT-X-MEDIA, #EXT-X-I-FRAME-STREAM-INF).
            rawLine.replace(Regex("""URI="([^"]+)"""")) { m ->
                "URI=\"${toProxyUrl(resolve(m.groupValues[1]))}\""
            }
        } else {
            // Bare URI lines: variant playlists, segments, subtitle playlists.
            toProxyUrl(resolve(line))
        }
    }
}
