/*
 * Keys each catalog movie by catalogItemKey and ignores its position index.
 */
package com.welmevex.tv.ui.search

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.catalog.catalogItemKey

private val CatalogItemKeySelector: (Int, Movie) -> Any = { _, movie ->
    catalogItemKey(movie)
}
