package com.welmevex.tv.ui.player

import com.welmevex.tv.ui.state.SavedPlaybackSnapshot
import kotlin.jvm.internal.Lambda

/** Default snapshot callback of the player screen; ignores the snapshot. */
internal object PlayerScreenSnapshotAction : Lambda<Unit>(1), Function1<SavedPlaybackSnapshot, Unit> {
    /**
     * This is a stateless object, so every default use shares this one instance.
     */
    override fun invoke(p1: SavedPlaybackSnapshot) = Unit
}
