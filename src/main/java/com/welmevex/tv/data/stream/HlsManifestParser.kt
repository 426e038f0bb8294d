/*
 * Parses the text of an HLS master playlist into its variant streams and audio renditions. parse
 * walks the trimmed, non-empty lines once by index. EXT-X-MEDIA lines of TYPE AUDIO become audio
 * tracks, and each EXT-X-STREAM-INF line is paired with the next untagged line as its playlist
 * URI. Attributes come from parseAttributes, and URIs are made absolute against baseUrl by
 * resolveUrl.
 */
package com.welmevex.tv.data.stream

import java.net.URI

class HlsManifestParser {
    fun parse(content: String, baseUrl: String): HlsMasterManifest {
        // Blank lines are dropped here, so the URI search below never picks an empty line.
        val lines = content.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        val variants = mutableListOf<HlsVariant>()
        val audioTracks = mutableListOf<HlsAudioTrack>()
        // A manual index is used because a stream-inf branch moves it past the URI line it
        // consumes.
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            when {
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val attrs = parseAttributes(line)
                    // Only audio renditions are kept, and a missing URI stays null instead of
                    // being resolved.
                    if (attrs["TYPE"] == "AUDIO") {
                        audioTracks += HlsAudioTrack(
                            groupId = attrs["GROUP-ID"].orEmpty(),
                            name = attrs["NAME"].orEmpty(),
                            language = attrs["LANGUAGE"],
                            uri = attrs["URI"]?.let { resolveUrl(baseUrl, it) },
                            isDefault = attrs["DEFAULT"].equals("YES", ignoreCase = true)
                        )
                    }
                }
                line.startsWith("#EXT-X-STREAM-INF:") -> {
                    val attrs = parseAttributes(line)
                    // A missing or non-numeric BANDWIDTH becomes 0, which HlsVariant.label treats
                    // as unknown.
                    val bandwidth = attrs["BANDWIDTH"]?.toLongOrNull() ?: 0L
                    val resolution = attrs["RESOLUTION"].orEmpty()
                    // "1280x720" gives width 1280 and height 720; a malformed side becomes 0.
                    val (width, height) = if (resolution.contains('x')) {
                        val parts = resolution.split('x')
                        Pair(parts[0].toIntOrNull() ?: 0, parts[1].toIntOrNull() ?: 0)
                    } else {
                        Pair(0, 0)
                    }
                    // The variant's playlist URI is the next line that is not a tag.
                    var playlistUrl: String? = null
                    for (candidateIndex in index + 1 until lines.size) {
                        val candidate = lines[candidateIndex]
                        if (!candidate.startsWith("#")) {
                            playlistUrl = candidate
                            // The shared increment below then steps past the URI line; if no URI
                            // follows, index is unchanged and the variant is dropped.
                            index = candidateIndex
                            break
                        }
                    }
                    if (!playlistUrl.isNullOrBlank()) {
                        variants += HlsVariant(
                            playlistUrl = resolveUrl(baseUrl, playlistUrl),
                            bandwidth = bandwidth,
                            width = width,
                            height = height
                        )
                    }
                }
            }
            index += 1
        }
        return HlsMasterManifest(variants = variants, audioTracks = audioTracks)
    }

    private fun parseAttributes(tagLine: String): Map<String, String> {
        val payload = tagLine.substringAfter(':').trim()
        return buildMap {
            // Quoted values may hold commas, so CODECS="avc1.4d401f,mp4a.40.2" stays one value;
            // unquoted values stop at a comma, and a repeated key keeps its last value.
            Regex("""([A-Z0-9-]+)=(?:"([^"]*)"|([^",]*))""").findAll(payload).forEach { match ->
                put(match.groupValues[1], match.groups[2]?.value ?: match.groups[3]?.value.orEmpty())
            }
        }
    }

    private fun resolveUrl(baseUrl: String, url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return ""
        // Protocol-relative URIs always get https, whatever the base scheme.
        if (trimmed.startsWith("//")) return "https:$trimmed"
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        return try {
            URI(baseUrl).resolve(trimmed).toString()
        } catch (e: Exception) {
            // If the base cannot be parsed as a URI, the URL is joined to everything before the
            // base's last slash.
            val parent = baseUrl.substringBeforeLast('/', baseUrl).trimEnd('/')
            val slash = if (trimmed.startsWith('/')) "" else "/"
            "$parent$slash$trimmed"
        }
    }
}
