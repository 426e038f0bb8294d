/*
 * Same click handling as LibraryGridCardClick: anchor the card's key and index, then open its
 * movie.
 */
package com.welmevex.tv.ui.library

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.GridFocusAnchor

internal class LibraryGridCardClickAlt(
    private val onFocusAnchor: (GridFocusAnchor) -> Unit,
    private val card: LibraryCardModel,
    private val index: Int,
    private val onMovieClick: (Movie) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The anchor is stored ahead of onMovieClick, so it is in place before the movie opens.
        onFocusAnchor(GridFocusAnchor(card.key, index))
        onMovieClick(card.movie)
    }
}
