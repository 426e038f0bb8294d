/*
 * Retries a failed category load by taking the category from an Error row and requesting page 1
 * through loadCategory with the shared state and client.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie

import kotlinx.coroutines.CoroutineScope

internal class RetryLoadAction(
    private val row: CatalogDisplayRow,
    private val rowStates: MutableMap<Category, CategoryRowState>,
    private val inFlight: MutableSet<Category>,
    private val coroutineScope: CoroutineScope,
    private val client: WelmevexClient,
    private val prefetchRatings: (List<Movie>) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The row is cast to Error, so invoking this for any other row kind throws
        // ClassCastException.
        loadCategory(
            rowStates,
            inFlight,
            coroutineScope,
            client,
            prefetchRatings,
            (row as CatalogDisplayRow.Error).category,
            1
        )
    }
}
