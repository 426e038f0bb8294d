/*
 * Final cleanup for the player screen, ending with the release of the player, the controller and
 * the local proxy.
 */
package com.welmevex.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerTeardown(private val holder: PlayerStateHolder) : DisposableEffectResult {
    override fun dispose() {
        holder.legacyHandoff.cancel()
        // Position is published and saved before release, while the player can still report it.
        holder.publishPlaybackSnapshot(holder.snapshotPosition(holder.exoPlayer))
        holder.savePositionState()
        logPlaybackMemory("dispose", holder.currentQuality)
        (holder.exoPlayer)?.release()
        holder.controller.destroy()
        holder.proxy.stop()
    }
}
