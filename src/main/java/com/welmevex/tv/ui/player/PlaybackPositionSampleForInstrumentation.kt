/*
 * Carries a playback position and total duration in milliseconds.
 */
package com.welmevex.tv.ui.player

internal data class PlaybackPositionSampleForInstrumentation(
    val positionMs: Long,
    val durationMs: Long,
)
