/*
 * State update for a failed search. It applies only while the session's normalized query equals
 * this request's trimmed query and the shared epoch still equals startedAt; otherwise the current
 * state comes back unchanged.
 */
package com.welmevex.tv.ui.search

import androidx.compose.runtime.MutableIntState

private class SearchFailureUpdate(
    private val trimmedQuery: String,
    private val startedAt: Int,
    private val failure: Exception,
    private val searchError: String,
    private val requestEpoch: MutableIntState,
) : (SearchSessionState) -> SearchSessionState {
    override fun invoke(current: SearchSessionState): SearchSessionState =
        if (normalizedSearchQuery(current.query) == trimmedQuery &&
                requestEpoch.intValue == startedAt
        ) {
            current.copy(
                results = emptyList(),
                appliedQuery = trimmedQuery,
                isLoading = false,
                error = failure.localizedMessage?.ifBlank { null } ?: searchError,
            )
        } else current
}
