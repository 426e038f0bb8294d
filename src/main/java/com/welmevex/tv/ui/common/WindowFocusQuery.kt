package com.welmevex.tv.ui.common

import androidx.compose.ui.platform.WindowInfo

/**
 * Reads isWindowFocused on every call, so each result reflects current window focus.
 */
private class WindowFocusQuery(private val windowInfo: WindowInfo) : () -> Boolean {
    override fun invoke(): Boolean = windowInfo.isWindowFocused
}
