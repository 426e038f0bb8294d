/*
 * Factory returning a fresh Compose state flag for the clear confirmation, starting false
 * (hidden).
 */
package com.welmevex.tv.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HistoryScreenConfirmClearState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
