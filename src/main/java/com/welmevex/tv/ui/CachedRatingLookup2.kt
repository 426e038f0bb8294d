package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState
import com.welmevex.tv.AppContainer
import com.welmevex.tv.data.model.Movie

private class CachedRatingLookup2(
    private val appContainer: AppContainer,
    private val ratingsVersion: MutableIntState
) : (Movie) -> Double? {
    override fun invoke(movie: Movie): Double? {
        // Read the version state so the lookup is tied to rating updates
        ratingsVersion.intValue
        // Keyed by page URL, so movies with the same page URL share one rating.
        return appContainer.ratingRepository.cachedRatingForMovie(movie.pageUrl)
    }
}
