/*
 * When built by the seek helpers, start and target stay within 0..durationMs.
 */
package com.welmevex.tv.ui.player

internal data class TouchSeekPreview(
    val startPositionMs: Long,
    val targetPositionMs: Long,
    val durationMs: Long,
    val wasPlaying: Boolean
)
