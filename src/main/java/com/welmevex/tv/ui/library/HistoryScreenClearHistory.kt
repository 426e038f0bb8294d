/*
 * Callback that closes the clear-history confirmation, then empties the continue-watching store.
 */
package com.welmevex.tv.ui.library

import androidx.compose.runtime.MutableState

import com.welmevex.tv.data.library.ContinueWatchingStore

internal class HistoryScreenClearHistory(
    private val continueWatchingStore: ContinueWatchingStore,
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reset first, so the prompt stays closed even if clear() throws.
        confirmClear.value = false
        continueWatchingStore.clear()
    }
}
