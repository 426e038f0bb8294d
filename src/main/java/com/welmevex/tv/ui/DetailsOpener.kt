/*
 * Pushes a details screen for the chosen movie, built from its page URL, title and poster URL,
 * onto the navigation stack.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.model.Movie

private class DetailsOpener(
    private val navigationState: NavigationRuntimeState
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        // The plus operator builds a new list, so the old stack list is left as it was.
        navigationState.stack = navigationState.stack +
            Screen.Details(
                movie.pageUrl,
                movie.title,
                posterUrl = movie.posterUrl
            )
    }
}
