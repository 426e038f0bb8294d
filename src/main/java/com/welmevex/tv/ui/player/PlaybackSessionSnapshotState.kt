/*
 * Holds the session's playback choices (season, episode, translation, audio label, quality
 * height). They are seeded from a restored snapshot only when its movie id equals this page's
 * stable id; otherwise the default quality is used if it is positive. The select methods and
 * applyResolved overwrite that state as choices change, and capture merges it into each outgoing
 * snapshot, so fields the caller leaves empty keep their last known values.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

internal class PlaybackSessionSnapshotState(
    restoredSnapshot: SavedPlaybackSnapshot?,
    movieId: String,
    defaultQualityHeight: Int?
) {
    /**
     * Only the page id is reduced to its stable form, so a snapshot saved as "abc" matches page
     * "abc#s1e2" or "abc?x=1".
     */
    private val restored = restoredSnapshot
        ?.takeIf { it.movieId == stablePlaybackMovieId(movieId) }

    private var season = restored?.season
    private var episode = restored?.episode
    private var translationId = restored?.translationId
    private var audioLabel = restored?.audioLabel
    private var qualityHeight = if (restored != null) {
        restored.qualityHeight
    } else {
        defaultQualityHeight?.takeIf { it > 0 }
    }

    fun capture(current: SavedPlaybackSnapshot): SavedPlaybackSnapshot {
        val currentSeason = current.season
        val currentEpisode = current.episode
        // Season and episode are only taken over together, when both are valid.
        if (currentSeason != null && currentSeason > 0 && currentEpisode != null && currentEpisode > 0) {
            season = currentSeason
            episode = currentEpisode
        }
        // A null incoming value keeps the remembered one rather than clearing it.
        current.translationId?.let { value -> translationId = value }
        current.audioLabel?.let { value -> audioLabel = value }
        return current.copy(
            season = season,
            episode = episode,
            translationId = translationId,
            audioLabel = audioLabel,
            qualityHeight = qualityHeight
        )
    }

    fun applyResolved(season: Int?, episode: Int?, translationId: String?, audioLabel: String?) {
        this.season = season?.takeIf { it > 0 }
        // This check runs after season is assigned, so an episode without a valid season is
        // dropped too.
        this.episode = episode?.takeIf { it > 0 && this.season != null }
        this.translationId = translationId
        this.audioLabel = audioLabel
    }

    fun selectQuality(height: Int?) {
        qualityHeight = height?.takeIf { it > 0 }
    }

    fun selectAudio(label: String?) {
        audioLabel = label
    }

    fun selectTranslation(id: String?) {
        translationId = id
        audioLabel = null
    }

    fun selectEpisode(season: Int, episode: Int) {
        this.season = season.takeIf { it > 0 }
        this.episode = episode.takeIf { it > 0 }
        audioLabel = null
    }
}
