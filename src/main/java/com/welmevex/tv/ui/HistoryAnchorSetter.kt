/*
 * Stores a grid focus anchor in the history anchor state by delegating to setHistoryAnchor with
 * the held state holder.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableState

import com.welmevex.tv.ui.common.GridFocusAnchor

internal class HistoryAnchorSetter(
    private val historyAnchorDelegate: MutableState<GridFocusAnchor>,
) : (GridFocusAnchor) -> Unit {
    override fun invoke(anchor: GridFocusAnchor) = setHistoryAnchor(historyAnchorDelegate, anchor)
}
