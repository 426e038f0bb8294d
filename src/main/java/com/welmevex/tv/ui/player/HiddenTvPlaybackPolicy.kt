/*
 * Passes input through off TV, with controls or a menu showing, or without playback; otherwise
 * consumes repeats and toggles on a first press.
 */
package com.welmevex.tv.ui.player

fun hiddenTvPlaybackAction(
    isTv: Boolean,
    controlsVisible: Boolean,
    menuOpen: Boolean,
    repeatCount: Int,
    playbackAvailable: Boolean,
): HiddenTvPlaybackAction = when {
    !isTv || controlsVisible || menuOpen || !playbackAvailable -> HiddenTvPlaybackAction.PASS_THROUGH
    repeatCount > 0 -> HiddenTvPlaybackAction.CONSUME_REPEAT
    else -> HiddenTvPlaybackAction.TOGGLE
}
