package com.welmevex.tv.data.library

import com.welmevex.tv.data.util.UrlUtils

/**
 * Fraction of the duration watched, clamped to 0..1; null when the duration
 * isn't positive.
 */
fun continueWatchingProgress(positionMs: Long, durationMs: Long): Float? =
    if (durationMs > 0L) {
        (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        // Null rather than 0f marks an unknown duration.
        null
    }

/**
 * True when an episode is selected but no continue-watching entry exists yet
 * for the series page.
 */
fun needsSeriesHistoryRecovery(
    seriesPage: String,
    selectedEpisode: EpisodeId?,
    entries: List<ContinueWatchingEntry>,
): Boolean {
    if (selectedEpisode == null) return false
    // Built like a title key, with the content key cut at '#', so any episode fragment on
    // seriesPage is ignored.
    val key = UrlUtils.contentKey(seriesPage).substringBefore('#')
    return entries.none { it.media.continueTitleKey() == key }
}
