package com.welmevex.tv.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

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

/**
 * One card of the favorites and history grids: MovieCard with the entry's progress, subtitle and
 * completed mark. Gaining focus calls onFocused, so the grid records the card as its focus anchor;
 * losing focus leaves the last anchor in place.
 */
@Composable
internal fun LibraryCard(
    card: LibraryCardModel,
    rating: Double?,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    MovieCard(
        movie = card.movie,
        onClick = onClick,
        modifier = modifier.onFocusChanged { focusState ->
            if (focusState.isFocused) onFocused()
        },
        rating = rating,
        playbackProgress = card.playbackProgress,
        subtitle = card.subtitle,
        completed = card.completed,
    )
}
