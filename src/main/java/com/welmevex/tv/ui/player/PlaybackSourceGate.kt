/*
 * Runs a source-starting block only when the current canStartSource check passes. Otherwise it
 * reports the action to onBlocked and returns the caller's denied value. Both callbacks can be
 * replaced later.
 */
package com.welmevex.tv.ui.player

internal class PlaybackSourceGate(
    private var canStartSource: () -> Boolean = { true },
    private var onBlocked: (PlaybackSourceAction) -> Unit = {}
) {
    fun updateCallbacks(
        canStartSource: () -> Boolean,
        onBlocked: (PlaybackSourceAction) -> Unit
    ) {
        this.canStartSource = canStartSource
        this.onBlocked = onBlocked
    }

    fun <T> execute(
        action: PlaybackSourceAction,
        deniedValue: T,
        startSource: () -> T
    ): T {
        if (!canStartSource()) {
            onBlocked(action)
            return deniedValue
        }
        return startSource()
    }
}
