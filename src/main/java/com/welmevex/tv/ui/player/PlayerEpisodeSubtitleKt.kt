/*
 * Builds the player's season and episode subtitle, returning null for nonpositive numbers, missing
 * series info or an episode absent from the list. With season 2, episode 5 and title " Pilot ",
 * the trimmed title is appended after a third separator.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.data.model.SeriesInfo

internal fun formatPlayerEpisodeSubtitle(
    seriesInfo: SeriesInfo?,
    currentSeason: Int,
    currentEpisode: Int
): String? {
    if (currentSeason <= 0 || currentEpisode <= 0) {
        return null
    }
    val episodes = seriesInfo?.episodes ?: return null

    val selectedEpisode = episodes.firstOrNull { episode ->
        episode.season == currentSeason && episode.episode == currentEpisode
    }
        ?: return null
    val title = selectedEpisode.title?.trim()?.takeIf(String::isNotEmpty)
    val baseLine = buildString {
        append("Сезон ")
        append(currentSeason)
        append(" · Серия ")
        append(currentEpisode)
    }
    return if (title == null) baseLine else "$baseLine · $title"
}
