package com.welmevex.tv.ui

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.WindowInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class ExitDialogFocusRequest(
    private val cancelFocus: FocusRequester,
    private val windowInfo: WindowInfo,
) {
    // Waits until the window has focus and one frame has passed before focusing the cancel button.
    suspend fun CoroutineScope.run() {
        // Returns at once if already focused; otherwise suspends until focus arrives.
        snapshotFlow(WindowFocusProvider(windowInfo)).first(FocusedWindowPredicate())
        // One frame lets the dialog's focus target attach first.
        withFrameNanos(FrameTimeIgnorer)
        cancelFocus.requestFocus()
    }
}
