/*
 * Bundles everything the focus handler needs so that a focused movie can be passed on as the
 * single argument. Each call hands onMovieFocused the held prefetcher, protected work scope,
 * client state, container, rating coordinator, catalog rating store and ratings version counter,
 * together with the movie. The class keeps no state of its own. Because the client and version are
 * passed as state holders rather than values, onMovieFocused can read, or write, whatever they
 * hold at the moment it runs.
 */
package com.welmevex.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.welmevex.tv.AppContainer
import com.welmevex.tv.data.client.WelmevexClient
import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.rating.RatingLoadCoordinator
import com.welmevex.tv.ui.catalog.CatalogRatingStateStore
import com.welmevex.tv.ui.details.FocusedMoviePrefetcher

import kotlinx.coroutines.CoroutineScope

internal class FocusedMovieHandler(
    private val prefetcher: FocusedMoviePrefetcher,
    private val protectedWorkScope: CoroutineScope,
    private val clientDelegate: MutableState<WelmevexClient>,
    private val appContainer: AppContainer,
    private val ratingCoordinator: RatingLoadCoordinator,
    private val catalogRatingStore: CatalogRatingStateStore,
    private val ratingsVersionDelegate: MutableIntState,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) = onMovieFocused(
        prefetcher = prefetcher,
        protectedWorkScope = protectedWorkScope,
        clientDelegate = clientDelegate,
        appContainer = appContainer,
        ratingCoordinator = ratingCoordinator,
        catalogRatingStore = catalogRatingStore,
        ratingsVersionDelegate = ratingsVersionDelegate,
        movie = movie,
    )
}
