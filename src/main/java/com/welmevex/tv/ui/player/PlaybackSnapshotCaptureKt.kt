/*
 * Builds and interprets saved playback snapshots. capturePlaybackSnapshot reduces the page id to
 * its stable form and takes the episode from explicit values or from the page id's suffix, then
 * picks a position. The restore helpers decide whether a saved translation or position still
 * applies.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

internal fun capturedPositionMs(
    currentPositionMs: Long?,
    startPositionMs: Long,
    pendingSeekMs: Long?
): Long {
    // A pending seek wins over the player's position, which wins over the start position. For
    // example, pending 90000 with current 30000 gives 90000, and a negative result becomes 0.
    val position = when {
        pendingSeekMs != null -> pendingSeekMs
        currentPositionMs != null -> currentPositionMs
        else -> startPositionMs
    }
    return position.coerceAtLeast(0L)
}

internal fun restoredTranslationFallbackMessage(
    snapshot: SavedPlaybackSnapshot?,
    freshTranslationId: String?
): String? = snapshot?.translationId
    ?.takeIf { freshTranslationId != it }
    ?.let { "Сохранённая озвучка недоступна. Будет выбран доступный вариант." }

internal fun restoredPositionForAvailableEpisode(
    snapshot: SavedPlaybackSnapshot,
    availableEpisodes: Set<PlaybackEpisode>
): Long {
    val season = snapshot.season ?: return snapshot.positionMs
    // A season without an episode restarts from 0, while a snapshot with no season keeps its saved
    // position.
    val episode = snapshot.episode ?: return 0L
    return if (PlaybackEpisode(season, episode) !in availableEpisodes) {
        0L
    } else {
        snapshot.positionMs
    }
}

internal fun stablePlaybackMovieId(pageId: String): String = pageId
    .substringBefore('#')
    .substringBefore('?')

/**
 * Matches only at the end of the id, ignoring case, so "id#S2E05" gives season 2, episode 5. A
 * zero or overflowing number gives null.
 */
internal fun episodeFromPageId(pageId: String): PlaybackEpisode? = Regex(
    pattern = """#s(\d+)e(\d+)$""",
    option = RegexOption.IGNORE_CASE
).find(pageId)
    ?.let { match ->
        val season = match.groupValues[1].toIntOrNull()?.takeIf { it > 0 } ?: return@let null
        val episode = match.groupValues[2].toIntOrNull()?.takeIf { it > 0 } ?: return@let null
        PlaybackEpisode(season, episode)
    }

internal fun capturePlaybackSnapshot(
    movieId: String,
    currentPositionMs: Long?,
    startPositionMs: Long,
    playWhenReady: Boolean,
    season: Int?,
    episode: Int?,
    translationId: String?,
    audioLabel: String?,
    preferredQualityHeight: Int?,
    pendingSeekMs: Long? = null
): SavedPlaybackSnapshot {
    val stableId = stablePlaybackMovieId(movieId)
    val pageEpisode = episodeFromPageId(movieId)
    // Explicit values are used only as a positive pair. Otherwise the page id's suffix is used,
    // and that may also be null.
    val normalizedEpisode = if (season != null && season > 0 && episode != null && episode > 0) {
        PlaybackEpisode(season, episode)
    } else {
        pageEpisode
    }

    return SavedPlaybackSnapshot(
        movieId = stableId,
        positionMs = capturedPositionMs(currentPositionMs, startPositionMs, pendingSeekMs),
        playWhenReady = playWhenReady,
        season = normalizedEpisode?.season,
        episode = normalizedEpisode?.episode,
        translationId = translationId,
        audioLabel = audioLabel,
        qualityHeight = preferredQualityHeight?.takeIf { it > 0 }
    )
}
