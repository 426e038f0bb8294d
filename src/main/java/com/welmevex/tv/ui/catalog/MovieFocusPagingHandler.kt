/*
 * Handles focus on a movie in a paged catalog row. After reporting the movie and recording its
 * focus anchor, it asks shouldLoadNextPage whether the focused index and the row's size, loading
 * and end flags call for more data. If they do, it starts loading the following page through
 * loadCategory with the shared state.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Category
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.CatalogFocusAnchor

import kotlinx.coroutines.CoroutineScope

internal class MovieFocusPagingHandler(
    private val onMovieFocused: (Movie) -> Unit,
    private val anchorHolder: CatalogAnchorHolder,
    private val row: CatalogDisplayRow,
    private val rowStates: MutableMap<Category, CategoryRowState>,
    private val inFlight: MutableSet<Category>,
    private val coroutineScope: CoroutineScope,
    private val client: WelmevexClient,
    private val prefetchRatings: (List<Movie>) -> Unit
) : (Movie, String, Int) -> Unit {
    override fun invoke(movie: Movie, itemKey: String, index: Int) {
        onMovieFocused(movie)
        anchorHolder.update(
            CatalogFocusAnchor(
                row.key,
                itemKey,
                index
            )
        )
        // The cast throws ClassCastException unless the row is Content.
        val content = row as CatalogDisplayRow.Content
        if (shouldLoadNextPage(
                index,
                content.state.items.size,
                content.state.isLoading,
                content.state.endReached
            )
        ) {
            // Requests the page after the current one; for example, state.page 2 asks for page 3.
            loadCategory(
                rowStates,
                inFlight,
                coroutineScope,
                client,
                prefetchRatings,
                content.category,
                content.state.page + 1
            )
        }
    }
}
