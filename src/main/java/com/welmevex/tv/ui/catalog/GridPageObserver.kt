/*
 * Runs the grid's auto-paging loop: scroll snapshots of the grid state become a flow, and a
 * CategoryAutoLoadCollector built for one row consumes them. Both MutableState arguments go
 * straight to the collector, so the caller and the collector share them.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.welmevex.tv.data.model.Category
import kotlinx.coroutines.flow.distinctUntilChanged

// Watches the grid scroll state and hands each distinct value to the page collector.
internal suspend fun observeGridPages(
    gridState: LazyGridState,
    row: CatalogDisplayRow,
    onLoadPage: (Category, Int) -> Unit,
    requestedDuringScroll: MutableState<Boolean>,
    selectedCategory: MutableState<Category>
) {
    // snapshotFlow runs GridScrollSnapshot again whenever state it read changes, and
    // distinctUntilChanged uses equals to drop repeats; the call suspends until collection ends.
    snapshotFlow(GridScrollSnapshot(gridState))
        .distinctUntilChanged()
        .collect(
            CategoryAutoLoadCollector(
                row = row,
                onLoadPage = onLoadPage,
                requestedDuringScroll = requestedDuringScroll,
                selectedCategory = selectedCategory
            )
        )
}
