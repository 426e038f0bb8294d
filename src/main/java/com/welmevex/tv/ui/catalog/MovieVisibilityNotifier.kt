/*
 * Passes a movie to onMovieVisible; the body itself never suspends.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie

private suspend fun notifyMovieVisible(
    onMovieVisible: (Movie) -> Unit,
    movie: Movie
) {
    onMovieVisible(movie)
}
