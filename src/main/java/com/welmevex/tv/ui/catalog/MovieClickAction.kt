/*
 * On a movie click, records a focus anchor of row key, item key and index, then passes the movie
 * to the click handler.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.CatalogFocusAnchor

private class MovieClickAction(
    private val onAnchor: (CatalogFocusAnchor?) -> Unit,
    private val row: CatalogDisplayRow,
    private val movie: Movie,
    private val index: Int,
    private val onMovieClick: (Movie) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The anchor is reported before onMovieClick runs, so it is already stored by the time the
        // handler acts on the click.
        onAnchor(
            CatalogFocusAnchor(
                rowKey = row.key,
                itemKey = catalogItemKey(movie),
                index = index
            )
        )
        onMovieClick(movie)
    }
}
