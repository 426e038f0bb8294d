/*
 * Holds a saved playback snapshot for one-time use. It is kept only when its movieId equals
 * stablePlaybackMovieId of the given id, and consume clears it.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

internal class RestoredPlaybackApplication(
    snapshot: SavedPlaybackSnapshot?,
    movieId: String
) {
    private var pending = snapshot?.takeIf { it.movieId == stablePlaybackMovieId(movieId) }

    fun peek(): SavedPlaybackSnapshot? = pending

    fun consume(): SavedPlaybackSnapshot? = pending.also { pending = null }
}
