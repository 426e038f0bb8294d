/*
 * Builds the catalog list page by page: page 1 replaces the list, later pages append only unseen
 * keyed movies, and shouldLoadNextPage decides when to fetch more.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.rating.RatingRepository

/**
 * Prefers the pageUrl-derived key, then "id:" plus the id, else an empty string; merges drop
 * empty-keyed movies.
 */
fun catalogItemKey(movie: Movie): String {
    val urlKey = RatingRepository.movieKey(movie.pageUrl)
    if (urlKey.isNotBlank()) return urlKey
    if (movie.id.isNotBlank()) return "id:${movie.id}"
    return ""
}

@JvmName("catalogItemKeyOf")
fun Movie.catalogItemKey(): String = catalogItemKey(this)

fun mergeCatalogPage(
    existing: List<Movie>,
    fetched: List<Movie>,
    page: Int,
): CatalogPageMerge {
    if (page == 1) {
        val unique = distinctByCatalogKey(fetched)
        return CatalogPageMerge(items = unique, endReached = fetched.isEmpty())
    }

    val seenKeys = existing.mapTo(HashSet(), ::catalogItemKey)
    val unique = buildList {
        for (movie in fetched) {
            val key = catalogItemKey(movie)
            if (key.isNotEmpty() && seenKeys.add(key)) {
                add(movie)
            }
        }
    }

    // endReached follows fetched, not unique, so a page made wholly of duplicates does not stop
    // paging.
    return CatalogPageMerge(
        items = existing + unique,
        endReached = fetched.isEmpty(),
    )
}

private fun distinctByCatalogKey(movies: List<Movie>): List<Movie> {
    val seen = HashSet<String>()
    val out = mutableListOf<Movie>()
    for (m in movies) {
        val key = catalogItemKey(m)
        if (key.isNotEmpty() && seen.add(key)) {
            out.add(m)
        }
    }
    return out
}

fun shouldLoadNextPage(
    lastVisibleIndex: Int,
    itemCount: Int,
    isLoading: Boolean,
    endReached: Boolean,
    threshold: Int = 4,
): Boolean =
    !isLoading && !endReached && itemCount != 0 &&
        lastVisibleIndex + threshold >= itemCount
