package com.welmevex.tv.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.MovieCard

private class LibraryGridItemContent(
    private val items: List<LibraryCardModel>,
    private val ratingLookup: (Movie) -> Double?,
    private val focusRequesters: MutableMap<String, FocusRequester>,
    private val onFocusAnchor: (Pair<String, Int>) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        // Throws if index is outside items.
        val item = items[index]
        // One FocusRequester per item key, created on first use and kept in the shared map.
        MovieCard(
            movie = item.movie,
            onClick = {
                onFocusAnchor(item.key to index)
                onMovieClick(item.movie)
            },
            modifier = Modifier
                .focusRequester(focusRequesters.getOrPut(item.key) { FocusRequester() })
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // The anchor (key, index) is recorded on focus and again on click, so the
                        // last focused or clicked card wins.
                        onFocusAnchor(item.key to index)
                    }
                },
            rating = ratingLookup(item.movie),
            playbackProgress = item.playbackProgress,
            metaLabel = item.subtitle,
            isCompleted = item.completed,
        )
    }
}
