/*
 * Reads a grid's state as (scrolling, last visible index, total items), and the index is -1 when
 * nothing is visible.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class GridScrollSnapshot(
    private val gridState: LazyGridState,
) : () -> Triple<Boolean, Int, Int> {
    override fun invoke(): Triple<Boolean, Int, Int> = Triple(
        gridState.isScrollInProgress,
        gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
        gridState.layoutInfo.totalItemsCount,
    )
}
