package com.welmevex.tv.ui.search

import androidx.tv.foundation.lazy.grid.TvLazyGridState

/**
 * Reads indices of the items visible in the current layout on each call.
 */
private class VisibleGridIndices(private val gridState: TvLazyGridState) : () -> List<Int> {
    override fun invoke(): List<Int> =
        gridState.layoutInfo.visibleItemsInfo.map { item -> item.index }
}
