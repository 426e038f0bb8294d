/*
 * Opens details for a movie by building a Details screen from its page URL, title and poster and
 * appending it to the stack.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.model.Movie

internal class OpenDetailsAction(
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
