/*
 * Chooses how a touch catalog row is shown and when scrolling should fetch more.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Category

internal fun touchCatalogCategoryRow(
    category: Category,
    states: Map<Category, CategoryRowState>
): CatalogDisplayRow {
    val state = states[category] ?: CategoryRowState()
    return when {
        // Items take precedence over an error, so a row with movies never shows the error view.
        state.items.isNotEmpty() -> CatalogDisplayRow.Content(category, state)
        state.error != null -> CatalogDisplayRow.Error(category, state.error)
        else -> CatalogDisplayRow.Loading(category)
    }
}

internal fun shouldAutoLoadTouchCatalogPage(
    lastVisibleIndex: Int,
    itemCount: Int,
    userScrollInProgress: Boolean,
    alreadyRequestedThisGesture: Boolean,
    isLoading: Boolean,
    endReached: Boolean,
    threshold: Int = 4
): Boolean {
    // Fires only during a user drag and once per gesture; the index, loading and end checks go to
    // shouldLoadNextPage.
    return userScrollInProgress &&
        !alreadyRequestedThisGesture &&
        shouldLoadNextPage(
            lastVisibleIndex,
            itemCount,
            isLoading,
            endReached,
            threshold
        )
}
