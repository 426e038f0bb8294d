/*
 * Turns continue-watching entries and per-category row states into the ordered list of rows the
 * catalog shows. The Continue row comes first when it has entries, then each category in
 * CATALOG_CATEGORY_ORDER.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.library.ContinueWatchingEntry
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie

internal const val CONTINUE_SHELF_KEY = "continue"

internal val CATALOG_CATEGORY_ORDER = listOf(
    Category.NEW,
    Category.MOVIES,
    Category.SERIES,
    Category.CARTOONS
)

/**
 * Keeps an entry only if it has a positive playback position, a non-blank page URL or id, and a
 * non-blank catalog item key.
 */
internal fun visibleContinueEntries(entries: List<ContinueWatchingEntry>): List<ContinueWatchingEntry> {
    return entries.filter { entry ->
        entry.positionMs > 0L &&
            entry.media.pageUrl.ifBlank { entry.media.id }.isNotBlank() &&
            entry.media.toMovie().catalogItemKey().isNotBlank()
    }
}

internal fun buildCatalogDisplayRows(
    continueEntries: List<ContinueWatchingEntry>,
    rowStates: Map<Category, CategoryRowState>
): List<CatalogDisplayRow> {
    return buildList {
        // The Continue row leads when any entry can be shown.
        visibleContinueEntries(continueEntries).takeIf { it.isNotEmpty() }?.let { add(CatalogDisplayRow.Continue(it)) }
        CATALOG_CATEGORY_ORDER.forEach { category ->
            val rowState = rowStates[category] ?: CategoryRowState()
            // Items take priority, so a row that already has items stays visible while a later
            // page loads or after it fails; a category that has no items, is not loading and has
            // no error gets no row.
            when {
                rowState.items.isNotEmpty() -> add(CatalogDisplayRow.Content(category, rowState))
                rowState.isLoading -> add(CatalogDisplayRow.Loading(category))
                rowState.error != null -> add(CatalogDisplayRow.Error(category, rowState.error))
            }
        }
    }
}

/**
 * Loading and Error rows return an empty list, so hasContent is false for them.
 */
internal fun CatalogDisplayRow.movies(): List<Movie> {
    return when (this) {
        is CatalogDisplayRow.Continue -> entries.map { it.media.toMovie() }
        is CatalogDisplayRow.Content -> state.items
        is CatalogDisplayRow.Loading,
        is CatalogDisplayRow.Error -> emptyList()
    }
}

internal fun CatalogDisplayRow.hasContent(): Boolean {
    return movies().isNotEmpty()
}
