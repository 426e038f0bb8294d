/*
 * Adapts a no-argument blocked callback into a per-action callback that ignores the action.
 */
package com.welmevex.tv.ui.player

internal class PlaybackBlockedCallback(
    private val onPlaybackBlocked: () -> Unit,
) : (PlaybackSourceAction) -> Unit {
    override fun invoke(action: PlaybackSourceAction) {
        onPlaybackBlocked()
    }
}
