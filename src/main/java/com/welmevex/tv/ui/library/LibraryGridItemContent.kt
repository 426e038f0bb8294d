package com.welmevex.tv.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.GridFocusAnchor
import com.welmevex.tv.ui.common.MovieCard

/**
 * Renders one MovieCard for each index, using the items list given when this instance was built.
 */
internal class LibraryGridItemContent(
    private val items: List<LibraryCardModel>,
    private val ratingLookup: (Movie) -> Double?,
    private val onFocusAnchor: (GridFocusAnchor) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val model = items[index]
        // A new click handler per composition carries this card and index into the focus anchor.
        MovieCard(
            movie = model.movie,
            onClick = LibraryGridCardClick(
                onFocusAnchor,
                model,
                index,
                onMovieClick,
            ),
            rating = ratingLookup(model.movie),
            playbackProgress = model.playbackProgress,
            subtitle = model.subtitle,
            completed = model.completed,
        )
    }
}
