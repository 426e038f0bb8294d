/*
 * Reacts to grid scroll snapshots (scrolling flag, last visible index, item count) and asks for
 * the next page of the selected category at most once per scroll gesture. It does this through a
 * shared flag that clears when scrolling stops.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.runtime.MutableState

import com.welmevex.tv.data.model.Category

import kotlinx.coroutines.flow.FlowCollector

internal class CategoryAutoLoadCollector(
    private val row: CatalogDisplayRow,
    private val onLoadPage: (Category, Int) -> Unit,
    private val requestedDuringScroll: MutableState<Boolean>,
    private val selectedCategory: MutableState<Category>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (isScrolling, lastVisible, totalItems) = value
        if (!isScrolling) {
            // A new scroll gesture may request the next page again.
            requestedDuringScroll.value = false
        } else {
            val requested = requestedDuringScroll.value
            // An error is folded into the loading flag, so the auto-load check treats a row in
            // error the same as one still loading.
            val isLoadingOrError = row is CatalogDisplayRow.Content &&
                    (row.state.isLoading || row.state.error != null)
            val endReached = row is CatalogDisplayRow.Content && row.state.endReached
            if (shouldAutoLoadTouchCatalogPage(
                    lastVisibleIndex = lastVisible,
                    itemCount = totalItems,
                    userScrollInProgress = true,
                    alreadyRequestedThisGesture = requested,
                    isLoading = isLoadingOrError,
                    endReached = endReached,
                )
            ) {
                requestedDuringScroll.value = true
                val content = row as? CatalogDisplayRow.Content
                // A non-content row, or a missing page, counts as page 0, so the request is for
                // page 1; a row on page 3 asks for page 4.
                val page = content?.state?.page ?: 0
                onLoadPage(selectedCategory.value, page + 1)
            }
        }
    }
}
