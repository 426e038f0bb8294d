/*
 * Appends a Details screen built from the movie's page URL, title and poster, exactly as
 * OpenDetailsAction does; repeating it for one movie pushes duplicate entries.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.model.Movie

internal class OpenDetailsFromListAction(
    private val navigationState: NavigationRuntimeState,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        navigationState.stack = navigationState.stack + Screen.Details(
            pageUrl = movie.pageUrl,
            title = movie.title,
            posterUrl = movie.posterUrl,
        )
    }
}
