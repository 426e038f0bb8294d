/*
 * Drag kinds chosen by classifyTouchSurfaceDrag from direction and starting side.
 */
package com.welmevex.tv.ui.player

internal enum class TouchSurfaceGesture {
    HORIZONTAL_SEEK,
    BRIGHTNESS,
    VOLUME
}
