/*
 * Function object that hands a list of movies to prefetchRatings, along with the held scope,
 * client state, container, rating coordinator, catalog rating store and ratings version counter.
 * It keeps no state of its own. Because the client is passed as MutableState rather than as a
 * value, prefetchRatings can read whichever client is current when it runs, not the one present
 * when this object was built.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.welmevex.tv.AppContainer
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.rating.RatingLoadCoordinator
import com.welmevex.tv.ui.catalog.CatalogRatingStateStore

import kotlinx.coroutines.CoroutineScope

internal class PrefetchRatingsAction(
    private val protectedWorkScope: CoroutineScope,
    private val clientDelegate: MutableState<WelmevexClient>,
    private val appContainer: AppContainer,
    private val ratingCoordinator: RatingLoadCoordinator,
    private val catalogRatingStore: CatalogRatingStateStore,
    private val ratingsVersionDelegate: MutableIntState,
) : (List<Movie>) -> Unit {
    override fun invoke(movies: List<Movie>) = prefetchRatings(
        protectedWorkScope = protectedWorkScope,
        clientDelegate = clientDelegate,
        appContainer = appContainer,
        ratingCoordinator = ratingCoordinator,
        catalogRatingStore = catalogRatingStore,
        ratingsVersionDelegate = ratingsVersionDelegate,
        movies = movies,
    )
}
