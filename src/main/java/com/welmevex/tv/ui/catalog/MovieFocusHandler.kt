/*
 * Reacts to a movie gaining focus by first passing the movie to the caller's callback, then
 * recording a focus anchor built from the row key, item key and index.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.CatalogFocusAnchor

internal class MovieFocusHandler(
    private val onMovieFocused: (Movie) -> Unit,
    private val anchorHolder: CatalogAnchorHolder,
    private val row: CatalogDisplayRow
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
    }
}
