/*
 * Callback that sets the shared confirmation flag to true; HistoryScreenHideConfirm resets it.
 */
package com.welmevex.tv.ui.library

import androidx.compose.runtime.MutableState

internal class HistoryScreenShowConfirm(
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = true
    }
}
