/*
 * Supplies a movie-click callback that ignores the movie and always returns null.
 */
package com.welmevex.tv.ui.catalog

import com.welmevex.tv.data.model.Movie

private object IgnoreMovieClick : (Movie) -> Nothing? {
    override fun invoke(movie: Movie): Nothing? = null
}
