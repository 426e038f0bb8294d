/*
 * Two video scale modes; toggle flips between them.
 */
package com.welmevex.tv.ui.player

internal enum class VideoScaleMode {
    FIT,
    ZOOM;

    fun toggle(): VideoScaleMode = if (this == FIT) ZOOM else FIT
}
