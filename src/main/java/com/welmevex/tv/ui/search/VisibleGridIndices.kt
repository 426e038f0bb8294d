/*
 * Reads the grid's current layout on every call and returns the indices of on-screen items.
 */
package com.welmevex.tv.ui.search

import androidx.tv.foundation.lazy.grid.TvLazyGridState

private class VisibleGridIndices(
    private val gridState: TvLazyGridState,
) : () -> List<Int> {
    override fun invoke(): List<Int> = gridState.layoutInfo.visibleItemsInfo.map { it.index }
}
