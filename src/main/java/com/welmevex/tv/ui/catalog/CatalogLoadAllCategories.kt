/*
 * Requests the first page of every category in CATALOG_CATEGORY_ORDER. Each request goes through
 * loadCategory, and every call receives the same row-state map, in-flight set, scope, client and
 * rating prefetcher.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie

import kotlinx.coroutines.CoroutineScope

private data class CatalogLoadAllCategories(
    private val rowStates: MutableMap<Category, CategoryRowState>,
    private val inFlight: MutableSet<Category>,
    private val coroutineScope: CoroutineScope,
    private val client: WelmevexClient,
    private val prefetchRatings: (List<Movie>) -> Unit,
) {
    /**
     * Runs the calls one after another in list order, always with page 1. It holds no state
     * between runs, so calling it again issues the same requests.
     */
    operator fun invoke() {
        CATALOG_CATEGORY_ORDER.forEach { category ->
                loadCategory(
                    rowStates = rowStates,
                    inFlight = inFlight,
                    coroutineScope = coroutineScope,
                    client = client,
                    prefetchRatings = prefetchRatings,
                    category = category,
                    page = 1,
                )
            }
    }
}
