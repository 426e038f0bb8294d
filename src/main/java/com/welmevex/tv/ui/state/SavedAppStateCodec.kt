/*
 * Converts a SavedAppState to and from a flat list of strings. The list starts with a header of
 * version, consumed id and route count, then gives each route as a tag followed by that route's
 * fields in a fixed order. Decoding reads the list back through a Cursor in the same order and
 * runs the same validators, so encoding throws on a bad state and decoding returns null.
 */
package com.welmevex.tv.ui.state

import java.net.URI

private const val MAX_ROUTES = 32
private const val MAX_STRING = 4096
private const val MAX_ELEMENTS = 2048

/**
 * Example: a stack of Search and Details("/m/1", "X", autoplay on, request 5, season 1, episode
 * 2), with consumed id 7, encodes to 2,7,2,S,D,/m/1,X,1,5,1,2.
 */
fun encodeSavedAppState(state: SavedAppState): List<String> {
    require(state.version == SavedAppState.CURRENT_VERSION)
    require(state.consumedPlaybackRequestId >= 0 && state.stack.size <= MAX_ROUTES)
    val values = mutableListOf(
        state.version.toString(), state.consumedPlaybackRequestId.toString(), state.stack.size.toString(),
    )
    state.stack.forEach { route ->
        when (route) {
            SavedRoute.Search -> values.add("S")
            SavedRoute.Catalog -> values.add("C")
            SavedRoute.Paywall -> values.add("W")
            SavedRoute.Favorites -> values.add("F")
            SavedRoute.History -> values.add("H")
            SavedRoute.Settings -> values.add("T")
            is SavedRoute.Details -> {
                requireStablePageId(route.pageUrl); validString(route.title)
                require(route.playbackRequestId >= 0); validateEpisode(route.season, route.episode)
                // The order here must match the reads in the D branch of decode; an absent season
                // or episode is written as an empty element.
                values.addAll(listOf("D", route.pageUrl, route.title, bit(route.startPlaybackOnEntry),
                    route.playbackRequestId.toString(), route.season?.toString() ?: "", route.episode?.toString() ?: ""))
            }
            is SavedRoute.Player -> {
                requireStablePageId(route.movieId); validString(route.title); validateSnapshot(route.snapshot)
                require(route.movieId == route.snapshot.movieId)
                // Ten elements: tag, title, movieId, position, play flag, season, episode, the two
                // prefixed strings and quality height, read back in this order by the P branch.
                values.addAll(listOf("P", route.title, route.movieId, route.snapshot.positionMs.toString(),
                    bit(route.snapshot.playWhenReady), route.snapshot.season?.toString() ?: "",
                    route.snapshot.episode?.toString() ?: "", nullable(route.snapshot.translationId),
                    nullable(route.snapshot.audioLabel), route.snapshot.qualityHeight?.toString() ?: ""))
            }
        }
    }
    require(values.size <= MAX_ELEMENTS && values.all { it.length <= MAX_STRING })
    return values
}

fun decodeSavedAppState(values: List<String>): SavedAppState? {
    // Malformed numbers, failed require checks and reads past the end throw
    // IllegalArgumentException or IndexOutOfBoundsException, and both become null.
    return try {
    // Three is the fixed header size of version, consumed id and route count.
    if (values.size !in 3..MAX_ELEMENTS || values.any { it.length > MAX_STRING }) return null
    val cursor = Cursor(values)
    val version = cursor.readInt(); if (version != SavedAppState.CURRENT_VERSION) return null
    val handled = cursor.readLong(); if (handled < 0) return null
    val size = cursor.readInt(); if (size !in 0..MAX_ROUTES) return null
    // List's init lambda is inline, so the return null on an unknown tag exits decodeSavedAppState
    // directly.
    val routes = List(size) {
        when (cursor.take()) {
            "S" -> SavedRoute.Search
            "C" -> SavedRoute.Catalog
            "W" -> SavedRoute.Paywall
            "F" -> SavedRoute.Favorites
            "H" -> SavedRoute.History
            "T" -> SavedRoute.Settings
            "D" -> { val pageId = cursor.take(); requireStablePageId(pageId); val title = cursor.take(); validString(title)
                val startPlayback = cursor.readBoolean(); val playbackRequestId = cursor.readLong(); require(playbackRequestId >= 0)
                SavedRoute.Details(pageId, title, startPlayback, playbackRequestId, cursor.optionalInt(), cursor.optionalInt()).also { validateEpisode(it.season, it.episode) } }
            "P" -> { val title = cursor.take(); validString(title); val movieId = cursor.take(); requireStablePageId(movieId)
                val snapshot = SavedPlaybackSnapshot(movieId, cursor.readLong(), cursor.readBoolean(), cursor.optionalInt(), cursor.optionalInt(), cursor.nullable(), cursor.nullable(), cursor.optionalInt())
                validateSnapshot(snapshot); SavedRoute.Player(title, movieId, snapshot) }
            else -> return null
        }
    }
    // Leftover elements mean the list holds more than its declared routes, so the list is
    // rejected.
    if (!cursor.done()) return null
    SavedAppState(version, routes, handled)
} catch (_: IllegalArgumentException) { null } catch (_: IndexOutOfBoundsException) { null }
}

private fun validateSnapshot(snapshot: SavedPlaybackSnapshot) {
    requireStablePageId(snapshot.movieId)
    require(snapshot.positionMs >= 0 && (snapshot.season == null) == (snapshot.episode == null))
    // episode!! cannot fail here, because the previous line made season and episode both null or
    // both set.
    require(snapshot.season == null || snapshot.season > 0 && snapshot.episode!! > 0)
    require(snapshot.qualityHeight == null || snapshot.qualityHeight > 0)
    snapshot.translationId?.let(::validNullableString); snapshot.audioLabel?.let(::validNullableString)
}

private fun validateEpisode(season: Int?, episode: Int?) {
    require((season == null) == (episode == null)); require(season == null || season > 0 && episode!! > 0)
}

// Accepts absolute http(s) URLs or root-relative paths, without query, fragment or user info, and never an HLS playlist.
private fun requireStablePageId(value: String) {
    validString(value)
    // URISyntaxException is not an IllegalArgumentException, so a parse failure becomes null and
    // is reported by the require below.
    val uri = runCatching { URI(value) }.getOrNull()
    require(uri != null && uri.rawQuery == null && uri.rawFragment == null && uri.rawUserInfo == null)
    val absolute = uri.isAbsolute && uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()
    // A leading // is excluded because it starts an authority. So /a/b passes, while /a?x=1, //h/a
    // and /v.m3u8 fail.
    val relative = !uri.isAbsolute && value.startsWith("/") && !value.startsWith("//") && !uri.path.isNullOrBlank()
    require(absolute || relative)
    require(!(uri.path ?: "").endsWith(".m3u8", ignoreCase = true))
}

private fun validString(value: String) { require(value.length <= MAX_STRING) }
/**
 * Uses a strict bound because nullable() adds a leading 1, which keeps the encoded element within
 * MAX_STRING.
 */
private fun validNullableString(value: String) { require(value.length < MAX_STRING) }
private fun bit(value: Boolean) = if (value) "1" else "0"
private fun nullable(value: String?) = value?.let { "1$it" } ?: "0"
