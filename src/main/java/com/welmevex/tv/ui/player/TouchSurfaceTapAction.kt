/*
 * Results from touchSurfaceTapAction; a middle-third double tap gives none.
 */
package com.welmevex.tv.ui.player

internal enum class TouchSurfaceTapAction {
    PLAY_PAUSE,
    SEEK_BACK,
    SEEK_FORWARD
}
