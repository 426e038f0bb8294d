/*
 * Forwards each published snapshot to the callback last set by update; before any update,
 * publishing does nothing.
 */
package com.welmevex.tv.ui.player

import com.welmevex.tv.ui.state.SavedPlaybackSnapshot

internal class PlaybackSnapshotDispatcher {
    private var callback: (SavedPlaybackSnapshot) -> Unit = {}

    fun update(value: (SavedPlaybackSnapshot) -> Unit) {
        callback = value
    }

    fun publish(snapshot: SavedPlaybackSnapshot) {
        callback(snapshot)
    }
}
