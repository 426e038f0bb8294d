/*
 * Frame callback that discards its timestamp, so withFrameNanos only awaits a frame.
 */
package com.welmevex.tv.ui

object FrameTimeIgnorer : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) = Unit
}
