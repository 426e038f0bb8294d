package com.welmevex.tv.ui.common

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.WindowInfo
import kotlinx.coroutines.flow.first

/**
 * Reads isWindowFocused on every call, so each result reflects current window focus.
 */
internal class WindowFocusQuery(private val windowInfo: WindowInfo) : () -> Boolean {
    override fun invoke(): Boolean = windowInfo.isWindowFocused
}

/**
 * Waits until the window (e.g. a dialog's) has focus and one frame has passed, so the target is
 * attached, then requests focus; a requester that is still detached is left alone.
 */
suspend fun FocusRequester.requestFocusOnWindow(windowInfo: WindowInfo) {
    snapshotFlow(WindowFocusQuery(windowInfo)).first(::windowFocusPassThrough)
    withFrameNanos(NoOpLongCallback)
    runCatching { requestFocus() }
}
