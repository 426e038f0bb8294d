package com.welmevex.tv.ui.search

import androidx.compose.runtime.MutableIntState

// Applies only while the query and the request epoch still match this request.
private class SearchLoadingUpdate(
    private val trimmedQuery: String,
    private val startedAt: Int,
    private val requestEpoch: MutableIntState,
) : (SearchSessionState) -> SearchSessionState {
    override fun invoke(current: SearchSessionState): SearchSessionState =
        if (normalizedSearchQuery(current.query) == trimmedQuery &&
                requestEpoch.intValue == startedAt
        )
            /**
             * Clears any earlier error; results and applied query stay as they were.
             */
            current.copy(isLoading = true, error = null)
        else current
}
