/*
 * Inputs to reducePlaybackRecoveryState; the four data classes carry notice or error text, and the
 * two objects carry none.
 */
package com.welmevex.tv.ui.player

internal sealed interface PlaybackRecoveryEvent {
    data class InitialPolicyNotice(val notice: String) : PlaybackRecoveryEvent
    data class FallbackStarted(val notice: String) : PlaybackRecoveryEvent
    data class TerminalFailure(val message: String) : PlaybackRecoveryEvent
    data class Exhausted(val message: String) : PlaybackRecoveryEvent
    data object SourceLoadStarted : PlaybackRecoveryEvent
    data object Ready : PlaybackRecoveryEvent
}
