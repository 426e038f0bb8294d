/*
 * Click handler that asks for the next page of a content row's category.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Category

internal class PrimaryLoadMoreAction(
    private val onLoadPage: (Category, Int) -> Unit,
    private val row: CatalogDisplayRow
) : () -> Unit {
    override fun invoke() {
        // The cast throws for a non-Content row; otherwise row smart-casts, so page 1 requests
        // page 2.
        onLoadPage((row as CatalogDisplayRow.Content).category, row.state.page + 1)
    }
}
