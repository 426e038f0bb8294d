/*
 * Action run through the playback source gate that restarts ExoPlayer on a fallback stream URL at
 * a saved position, returning true once the new source is prepared.
 */
package com.welmevex.tv.ui.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

internal class FallbackStartAction(
    private val holder: PlayerStateHolder,
    private val nextQuality: Int,
    private val player: ExoPlayer,
    private val fallbackUrl: String,
    private val resumePosition: Long,
) : () -> Boolean {
    override fun invoke(): Boolean {
        holder.currentQuality = nextQuality
        // Quality is recorded first; then the profile, the legacy handoff and the legacy Exo
        // source are reset before the fallback item replaces the player's media.
        holder.selectedQualityProfile = null
        holder.legacyHandoff.cancel()
        holder.clearLegacyExoSource(player)
        player.setMediaItem(MediaItem.fromUri(fallbackUrl), resumePosition)
        player.prepare()
        // Whether playback starts at once is left to the playback intent rather than forced on.
        player.playWhenReady = holder.playbackIntent.playWhenReadyForSourceStart()
        return true
    }
}
