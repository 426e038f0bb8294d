/*
 * Asks the rating repository to prefetch one movie's site rating, keyed by its page URL, with a
 * SiteRatingFetcher as the loader.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.AppContainer
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Movie

class SiteRatingPrefetch(
    private val appContainer: AppContainer,
    private val movie: Movie,
    private val client: WelmevexClient,
) {
    /**
     * A new SiteRatingFetcher over the same client is built on each call.
     */
    suspend fun prefetch() = appContainer.ratingRepository.prefetchSiteRating(
        movie.pageUrl,
        SiteRatingFetcher(client),
    )
}
