/*
 * Holds one category row's paged items with its loading and error status.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie

data class CategoryRowState(
    val items: List<Movie> = emptyList(),
    val page: Int = 1,
    val endReached: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null
) {
    /**
     * Shows a full-row placeholder only while the first page loads, and an in-row placeholder
     * while more items load.
     */
    val placeholderMode: RowPlaceholderMode
        get() = when {
            !isLoading -> RowPlaceholderMode.NONE
            items.isEmpty() -> RowPlaceholderMode.FULL_ROW
            else -> RowPlaceholderMode.IN_ROW
        }
}
