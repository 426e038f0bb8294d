package com.welmevex.tv.ui

import com.welmevex.tv.data.model.TranslationOption
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

/**
 * Sealed, so a `when` over Screen must handle every case listed here or add an else branch.
 */
sealed interface Screen {
    data object Catalog : Screen
    data object Search : Screen
    data object Favorites : Screen
    data object History : Screen
    data object Paywall : Screen
    data object Settings : Screen

    /**
     * Data-class equality covers every field, so two requests for the same page differ only when
     * playbackRequestId or another field differs; it defaults to 0L.
     */
    data class Details(
        val pageUrl: String,
        val title: String,
        val startPlaybackOnEntry: Boolean = false,
        val playbackRequestId: Long = 0L,
        /** Season hint for TV episodes; null when none is known. */
        val episodeSeasonHint: Int? = null,
        /** Episode number hint; null when none is known. */
        val episodeNumberHint: Int? = null,
        val posterUrl: String = "",
    ) : Screen

    /** Full-screen player. */
    data class Player(
        val title: String,
        val iframeUrl: String?,
        val movieId: String,
        val startPositionMs: Long,
        val translations: List<TranslationOption> = emptyList(),
        val posterUrl: String = "",
        val preferredTranslation: TranslationOption? = null,
        val restoredSnapshot: SavedPlaybackSnapshot? = null,
        val playbackWriteToken: String? = null,
        /** Defaults to a fresh object, so each newly built Player is unequal to any earlier one. */
        val entryToken: Any = Any(),
    ) : Screen

    /** Screen shown while a saved playback snapshot exists for the movie being entered. */
    data class RestoringPlayer(
        val title: String,
        val movieId: String,
        val snapshot: com.welmevex.tv.ui.state.SavedPlaybackSnapshot,
    ) : Screen
}
