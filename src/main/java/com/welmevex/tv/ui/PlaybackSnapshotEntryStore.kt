/*
 * Keeps at most one saved player snapshot, bound by reference identity to one entry token and one
 * movie id; activate must run for an entry before publish or snapshotFor can succeed for it.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.ui.player.stablePlaybackMovieId
import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

/** Связывает одно сохранённое состояние player с конкретной записью в back stack. */
internal class PlaybackSnapshotEntryStore {
    private var activeEntry: Any? = null
    private var activeMovieId: String? = null
    private var snapshot: SavedPlaybackSnapshot? = null

    fun activate(entry: Any, movieId: String) {
        // Re-activating the same entry keeps its snapshot and its original movie id; a new entry
        // clears the snapshot.
        if (activeEntry === entry) return
        activeEntry = entry
        activeMovieId = movieId
        snapshot = null
    }

    /** Публикация от удалённого composition безопасна: stale entry token её отбрасывает. */
    fun publish(entry: Any, value: SavedPlaybackSnapshot) {
        if (activeEntry === entry && activeMovieId == value.movieId) {
            snapshot = value
        }
    }

    fun snapshotFor(player: Screen.Player): SavedPlaybackSnapshot? {
        val current = snapshot
        // This matches only if activate received the id already in stablePlaybackMovieId form.
        return if (
            activeEntry !== player.entryToken ||
            activeMovieId != stablePlaybackMovieId(player.movieId)
        ) {
            null
        } else {
            current
        }
    }
}
