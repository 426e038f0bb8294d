/*
 * Completes the current episode even when the gate then blocks the next one, and returns whether
 * the next episode started.
 */
package com.welmevex.tv.ui.player

internal fun attemptEpisodeTransition(
    gate: PlaybackSourceGate,
    onCurrentEpisodeCompleted: () -> Unit = {},
    startNextEpisode: () -> Unit
): Boolean {
    onCurrentEpisodeCompleted()
    return gate.execute(
        action = PlaybackSourceAction.NEXT_EPISODE,
        deniedValue = false
    ) {
        startNextEpisode()
        true
    }
}
