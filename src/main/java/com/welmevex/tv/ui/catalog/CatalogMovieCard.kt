package com.welmevex.tv.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.MovieCard

/**
 * One catalog shelf card: the shared movie card with the shelf's focus requester, reporting focus
 * changes so the shelf can record its anchor and page on.
 */
@Composable
internal fun CatalogMovieCard(
    movie: Movie,
    rating: Double?,
    onClick: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    progress: Float?,
    focusRequester: FocusRequester,
) {
    MovieCard(
        movie = movie,
        onClick = onClick,
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChanged(it.hasFocus) },
        rating = rating,
        playbackProgress = progress,
    )
}
