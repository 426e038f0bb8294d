/*
 * Picks the search phase from the trimmed query, the completed query, a loading flag, an error and
 * the results, checked in that order. Results count only if they are complete entries that are
 * unique by catalog key.
 */
package com.welmevex.tv.ui.search

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.catalog.catalogItemKey

internal fun normalizedSearchQuery(input: String): String = input.trim()

// Keeps only complete entries, dropping duplicates by catalog key.
internal fun visibleSearchResults(results: List<Movie>): List<Movie> {
    val resultKeys = HashSet<String>()
    return results.filter { movie ->
        val key = catalogItemKey(movie)
        // The key is added last, so an incomplete entry never claims it and the first complete
        // movie for each key wins.
        movie.title.isNotBlank() &&
            movie.pageUrl.isNotBlank() &&
            key.isNotBlank() &&
            resultKeys.add(key)
    }
}

internal fun searchUiPhase(
    query: String,
    completedQuery: String?,
    isLoading: Boolean,
    error: String?,
    results: List<Movie>,
): SearchUiPhase {
    val normalizedQuery = normalizedSearchQuery(query)
    if (normalizedQuery.isEmpty()) return SearchUiPhase.HISTORY
    // Stale results still count as loading, e.g. when "cat" has completed but the query is now
    // "cats ".
    if (isLoading || completedQuery != normalizedQuery) return SearchUiPhase.LOADING
    if (error != null) return SearchUiPhase.ERROR
    return if (visibleSearchResults(results).isEmpty()) SearchUiPhase.EMPTY else SearchUiPhase.RESULTS
}
