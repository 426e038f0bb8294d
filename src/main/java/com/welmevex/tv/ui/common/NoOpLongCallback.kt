/*
 * Ignores its Long argument, so withFrameNanos just waits one frame.
 */
package com.welmevex.tv.ui.common

internal object NoOpLongCallback : (Long) -> Unit {
    override fun invoke(progressMs: Long) = Unit
}
