/*
 * Callback that sets the shared confirmation flag to false, closing the clear-history prompt.
 */
package com.welmevex.tv.ui.library

import androidx.compose.runtime.MutableState

internal class HistoryScreenHideConfirm(
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = false
    }
}
