/*
 * Recovery status that reducePlaybackRecoveryState derives from events.
 */
package com.welmevex.tv.ui.player

internal data class PlaybackRecoveryState(
    val notice: String? = null,
    val terminalError: String? = null,
    val isLoading: Boolean = false,
)
