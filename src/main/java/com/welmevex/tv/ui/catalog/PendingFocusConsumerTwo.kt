/*
 * Adapts consumePendingFocus into a no-argument callback bound to one pending shelf target and
 * initial-focus flag.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.runtime.MutableState

// Anonymous consumePendingFocus callback.
private class PendingFocusConsumerTwo(
    private val pendingFocus: MutableState<ShelfFocusTarget?>,
    private val initialFocusDone: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        consumePendingFocus(pendingFocus, initialFocusDone)
    }
}
