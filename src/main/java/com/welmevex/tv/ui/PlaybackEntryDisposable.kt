/*
 * Cleanup for a player screen's disposable effect. On dispose it passes the player's write token
 * to finishPlaybackForEntry; a non-player screen makes the cast throw.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welmevex.tv.AppContainer

private class PlaybackEntryDisposable(
    private val appContainer: AppContainer,
    private val screen: Screen
) : DisposableEffectResult {
    override fun dispose() {
        appContainer.accountLibrary.finishPlaybackForEntry(
            (screen as Screen.Player).playbackWriteToken
        )
    }
}
