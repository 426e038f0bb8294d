package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie

/** Merged catalog items and whether the end of the catalog was reached. */
data class CatalogPageMerge(
    val items: List<Movie>,
    val endReached: Boolean
)
