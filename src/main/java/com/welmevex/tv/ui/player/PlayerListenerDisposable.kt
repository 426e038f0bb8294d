/*
 * Cleanup for the player listener effect: it saves the playback position and tells the playback
 * intent about disposal before the listener is detached from the player.
 */
package com.welmevex.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val holder: PlayerStateHolder,
    private val player: ExoPlayer,
    private val listener: PlayerPlaybackListener,
) : DisposableEffectResult {
    override fun dispose() {
        holder.savePositionState()
        holder.playbackIntent.onDispose()
        player.removeListener(listener)
    }
}
