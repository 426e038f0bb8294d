/*
 * Possible results of hiddenTvPlaybackAction: pass the key on, toggle, or consume a repeat.
 */
package com.welmevex.tv.ui.player

enum class HiddenTvPlaybackAction {
    PASS_THROUGH,
    TOGGLE,
    CONSUME_REPEAT,
}
