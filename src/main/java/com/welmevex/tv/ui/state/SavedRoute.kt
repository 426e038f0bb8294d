package com.welmevex.tv.ui.state

/**
 * Persistable description of the currently open screen.
 */
sealed interface SavedRoute {
    data object Catalog : SavedRoute
    data object Search : SavedRoute
    data object Favorites : SavedRoute
    data object History : SavedRoute
    data object Settings : SavedRoute
    /**
     * Only pageUrl and title are required; other fields default to no auto-play, request id 0, and
     * null season and episode.
     */
    data class Details(
        val pageUrl: String,
        val title: String,
        val startPlaybackOnEntry: Boolean = false,
        val playbackRequestId: Long = 0L,
        val season: Int? = null,
        val episode: Int? = null,
    ) : SavedRoute

    data class Player(
        val title: String,
        val movieId: String,
        val snapshot: SavedPlaybackSnapshot,
    ) : SavedRoute

    data object Paywall : SavedRoute
}
