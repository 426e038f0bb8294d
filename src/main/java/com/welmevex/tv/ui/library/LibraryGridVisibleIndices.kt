/*
 * Reads the TV grid state's layout info and returns indices of currently visible items.
 */
package com.welmevex.tv.ui.library

import androidx.tv.foundation.lazy.grid.TvLazyGridState

internal class LibraryGridVisibleIndices(
    private val gridState: TvLazyGridState,
) : () -> List<Int> {
    override fun invoke(): List<Int> =
        gridState.layoutInfo.visibleItemsInfo.map { it.index }
}
