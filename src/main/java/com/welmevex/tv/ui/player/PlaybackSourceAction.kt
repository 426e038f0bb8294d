/*
 * Reasons for starting a playback source, passed to the blocked callback.
 */
package com.welmevex.tv.ui.player

internal enum class PlaybackSourceAction {
    INITIAL_STREAM,
    NEXT_EPISODE,
    TRANSLATION,
    QUALITY,
    AUDIO,
    RETRY,
    DECODER_FALLBACK
}
