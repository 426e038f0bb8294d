/*
 * Folds one recovery event into the current state and returns the next state. Except for the
 * initial notice and Ready, each event builds a fresh state, so any earlier notice, error or
 * loading flag is dropped.
 */
@file:JvmName("PlaybackRecoveryStateKt")

package com.welmevex.tv.ui.player

internal fun reducePlaybackRecoveryState(
    current: PlaybackRecoveryState,
    event: PlaybackRecoveryEvent,
): PlaybackRecoveryState {
    return when (event) {
        is PlaybackRecoveryEvent.InitialPolicyNotice -> {
            // The initial notice is set only once and never over an error; fallback notices
            // replace it.
            if (current.terminalError != null || current.notice != null) {
                current
            } else {
                current.copy(notice = event.notice)
            }
        }
        is PlaybackRecoveryEvent.FallbackStarted ->
            PlaybackRecoveryState(notice = event.notice, isLoading = true)

        // Keeps the current notice; only clears the error and loading state.
        PlaybackRecoveryEvent.Ready ->
            current.copy(terminalError = null, isLoading = false)

        is PlaybackRecoveryEvent.Exhausted ->
            PlaybackRecoveryState(terminalError = event.message)

        is PlaybackRecoveryEvent.TerminalFailure ->
            PlaybackRecoveryState(terminalError = event.message)

        // Starting a source load clears both the notice and the error.
        PlaybackRecoveryEvent.SourceLoadStarted ->
            PlaybackRecoveryState(isLoading = true)
    }
}
