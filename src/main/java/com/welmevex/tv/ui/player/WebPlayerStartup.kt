package com.welmevex.tv.ui.player

/**
 * Tracks whether playback has started across probes. [onProbe] returns true while
 * startup is still pending, and false once playback has started or while an ad
 * video is playing.
 */
internal class WebPlayerStartup {
    var hasPlayed: Boolean = false
        private set

    fun onProbe(state: WebPlayerState): Boolean {
        val activePlayback = state.videoPresent && !state.paused && !state.ended
        // While an ad video plays, hasPlayed is left unchanged and startup is not reported
        // pending.
        if (activePlayback && state.adContainerVideo) return false
        // This is sticky: once true, later pauses or ends never reset it.
        hasPlayed = hasPlayed || activePlayback
        return !hasPlayed
    }
}
