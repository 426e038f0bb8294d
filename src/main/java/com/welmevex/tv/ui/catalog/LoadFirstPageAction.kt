/*
 * Starts a category row's first-page load when invoked, passing the shared row-state map,
 * in-flight set, coroutine scope, client and rating-prefetch callback unchanged to loadCategory.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie

import kotlinx.coroutines.CoroutineScope

internal class LoadFirstPageAction(
    private val row: CatalogDisplayRow,
    private val rowStates: MutableMap<Category, CategoryRowState>,
    private val inFlight: MutableSet<Category>,
    private val coroutineScope: CoroutineScope,
    private val client: WelmevexClient,
    private val prefetchRatings: (List<Movie>) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The row is cast to Content, so invoking this for any other row kind throws
        // ClassCastException; page 1 is requested.
        loadCategory(
            rowStates,
            inFlight,
            coroutineScope,
            client,
            prefetchRatings,
            (row as CatalogDisplayRow.Content).category,
            1
        )
    }
}
