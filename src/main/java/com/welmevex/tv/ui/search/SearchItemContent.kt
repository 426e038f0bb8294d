/*
 * Draws one search-result card for a grid index and reports focus and clicks back to the caller.
 * Each card takes a FocusRequester that is cached in the shared cardRequesters map under its
 * catalog key, so the same movie reuses one requester across recompositions. Duplicate keys also
 * share a single requester. Both gaining focus and clicking report a GridFocusAnchor of key and
 * index. A click also commits the query to search history before the movie opens.
 */
package com.welmevex.tv.ui.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.search.SearchHistoryStore
import com.welmevex.tv.ui.catalog.catalogItemKey
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.common.MovieCard

internal class SearchItemContent(
    private val items: List<Movie>,
    private val cardRequesters: MutableMap<String, FocusRequester>,
    private val onFocusAnchor: (GridFocusAnchor) -> Unit,
    private val ratingLookup: (Movie) -> Double?,
    private val query: String,
    private val onMovieClick: (Movie) -> Unit,
    private val searchHistory: SearchHistoryStore,
    private val historyItems: MutableState<List<String>>,
) {
    @Composable
    fun Content(scope: TvLazyGridItemScope, index: Int) {
        val movie = items[index]
        val movieKey = catalogItemKey(movie)
        // The query is committed to history and the anchor is saved before onMovieClick runs.
        val onClick = {
            commitSearch(searchHistory, historyItems, query)
            onFocusAnchor(GridFocusAnchor(movieKey, index))
            onMovieClick(movie)
        }
        val requester = cardRequesters.getOrPut(movieKey) { FocusRequester() }
        // The focus lambda is remembered per callback, key and index, so it is rebuilt only when
        // one of those changes.
        val onFocus =
            remember(onFocusAnchor, movieKey, index) {
                { state: FocusState ->
                    if (state.isFocused) {
                        onFocusAnchor(GridFocusAnchor(movieKey, index))
                    }
                }
            }
        MovieCard(
            movie = movie,
            onClick = onClick,
            modifier =
                Modifier.focusRequester(requester)
                    .onFocusChanged(onFocus),
            rating = ratingLookup(movie),
        )
    }
}
