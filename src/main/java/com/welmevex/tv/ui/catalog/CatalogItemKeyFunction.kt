/*
 * Builds each movie's grid item key by joining the row key and catalogItemKey with a colon; the
 * index is ignored.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie

internal class CatalogItemKeyFunction(
    private val row: CatalogDisplayRow
) : (Int, Movie) -> String {
    override fun invoke(index: Int, movie: Movie): String =
        "${row.key}:${catalogItemKey(movie)}"
}
