/*
 * State update for successful results. It applies only if the session query and shared epoch still
 * match the request, and it replaces the results and clears loading and error.
 */
package com.welmevex.tv.ui.search

import androidx.compose.runtime.MutableIntState

import com.welmevex.tv.data.model.Movie

private class SearchResultsUpdate(
    private val trimmedQuery: String,
    private val startedAt: Int,
    private val fetched: List<Movie>,
    private val requestEpoch: MutableIntState,
) : (SearchSessionState) -> SearchSessionState {
    override fun invoke(current: SearchSessionState): SearchSessionState =
        if (normalizedSearchQuery(current.query) == trimmedQuery &&
                requestEpoch.intValue == startedAt
        ) {
            current.copy(
                results = visibleSearchResults(fetched),
                appliedQuery = trimmedQuery,
                isLoading = false,
                error = null,
            )
        } else current
}
