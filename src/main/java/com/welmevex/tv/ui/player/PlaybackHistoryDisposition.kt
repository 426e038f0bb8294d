package com.welmevex.tv.ui.player

/**
 * What a saved position does to the history: ACTIVE keeps resume and continue-watching, COMPLETED
 * marks a series episode watched, REMOVE drops a finished film from both.
 */
internal enum class PlaybackHistoryDisposition { ACTIVE, COMPLETED, REMOVE }

/** Share of the duration after which playback counts as finished. */
private const val FINISHED_FRACTION = 0.95

internal fun playbackHistoryDisposition(
    isSeries: Boolean,
    positionMs: Long,
    durationMs: Long,
    episodeEnded: Boolean,
): PlaybackHistoryDisposition {
    val finished = episodeEnded || (durationMs > 0L && positionMs >= durationMs * FINISHED_FRACTION)
    return when {
        !finished -> PlaybackHistoryDisposition.ACTIVE
        isSeries -> PlaybackHistoryDisposition.COMPLETED
        else -> PlaybackHistoryDisposition.REMOVE
    }
}

internal fun isSeriesHistoryContext(
    seriesInfoPresent: Boolean,
    currentSeason: Int,
    currentEpisode: Int,
    lastSeasonEpisodeSelectionPresent: Boolean,
): Boolean = seriesInfoPresent || (currentSeason > 0 && currentEpisode > 0) || lastSeasonEpisodeSelectionPresent
