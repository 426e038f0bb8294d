package com.welmevex.tv.ui.player

/**
 * The user's wish to play or pause, kept apart from the player's own playWhenReady. Pauses the app
 * makes by itself (a held-key scrub, leaving the foreground, swapping the source) don't change it,
 * so the intent is restored when the new source starts and published in snapshots.
 */
internal class PlaybackIntentTracker(initial: Boolean = true) {
    var value: Boolean = initial
        private set

    private var reloadPending = false
    private var temporaryPause = false
    private var lifecyclePause = false
    private var disposed = false

    fun onUserIntent(playing: Boolean) {
        value = playing
        temporaryPause = false
        lifecyclePause = false
    }

    /** The playWhenReady a newly prepared source starts with; ends a pending reload. */
    fun playWhenReadyForSourceStart(): Boolean {
        reloadPending = false
        return value
    }

    fun beforeSourceReload(playWhenReady: Boolean) {
        if (!temporaryPause && !lifecyclePause) value = playWhenReady
        reloadPending = true
    }

    fun cancelSourceReload() {
        reloadPending = false
    }

    fun beforeTemporaryPause(playWhenReady: Boolean) {
        if (!temporaryPause && !lifecyclePause) value = playWhenReady
        temporaryPause = true
    }

    fun beforeLifecyclePause(playWhenReady: Boolean) {
        if (!temporaryPause && !lifecyclePause) value = playWhenReady
        lifecyclePause = true
    }

    fun onFirstVideoFrame() {
        reloadPending = false
    }

    /** Every playWhenReady change of the player; pauses during an app-made pause are ignored. */
    fun onPlayerChange(playWhenReady: Boolean) {
        if (disposed) return
        if (playWhenReady) {
            temporaryPause = false
            lifecyclePause = false
            reloadPending = false
            value = true
            return
        }
        if (temporaryPause || lifecyclePause || reloadPending) return
        value = false
    }

    /** The player is being released: its last pause is not the user's. */
    fun onDispose() {
        disposed = true
    }
}
