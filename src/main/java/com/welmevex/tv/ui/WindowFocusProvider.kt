/*
 * Reads the window's current focus flag, so snapshotFlow can observe focus changes.
 */
package com.welmevex.tv.ui

import androidx.compose.ui.platform.WindowInfo

class WindowFocusProvider(private val windowInfo: WindowInfo) : () -> Boolean {
    override fun invoke(): Boolean = windowInfo.isWindowFocused
}
