/*
 * Immutable snapshot of one search session; its defaults describe an idle, empty search with no
 * error.
 */
package com.welmevex.tv.ui.search

import com.welmevex.tv.data.model.Movie

data class SearchSessionState(
    val query: String = "",
    val results: List<Movie> = emptyList(),
    val lastCompletedQuery: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
