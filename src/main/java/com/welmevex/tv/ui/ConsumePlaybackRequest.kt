/*
 * Marks the details screen's playback request id as consumed in navigation state; the screen must
 * be Screen.Details or the cast throws.
 */
package com.welmevex.tv.ui

private class ConsumePlaybackRequest(
    private val navigationState: NavigationRuntimeState,
    private val screen: Screen
) : () -> Unit {
    override fun invoke() {
        navigationState.consumedPlaybackRequestId = (screen as Screen.Details).playbackRequestId
    }
}
