/*
 * Adapts a plain callback into a source-action handler, ignoring which action was blocked.
 */
package com.welmevex.tv.ui.player

internal class PlaybackBlockedHandler(private val onPlaybackBlocked: () -> Unit) : (PlaybackSourceAction) -> Unit {
    override fun invoke(action: PlaybackSourceAction) = onPlaybackBlocked()
}
