/*
 * Looks up a movie's rating by its page URL in the container's rating repository and returns the
 * repository's nullable result unchanged.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState

import com.welmevex.tv.AppContainer
import com.welmevex.tv.data.model.Movie

internal class VersionedRatingLookup(
    private val appContainer: AppContainer,
    private val ratingsVersionDelegate: MutableIntState,
) : (Movie) -> Double? {
    override fun invoke(movie: Movie): Double? {
        // Reading the version makes callers recompose when ratings change.
        ratingsVersionDelegate.intValue
        return appContainer.ratingRepository.cachedRatingForMovie(movie.pageUrl)
    }
}
