/*
 * Wraps a retry callback as a no-argument function that passes on an error row's category; the row
 * must be an Error row.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Category

private class CatalogRetryAction(
    private val onRetrySelected: (Category) -> Unit,
    private val row: CatalogDisplayRow
) : () -> Unit {
    override fun invoke() {
        onRetrySelected((row as CatalogDisplayRow.Error).category)
    }
}
