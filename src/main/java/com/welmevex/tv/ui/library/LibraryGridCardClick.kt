/*
 * Card click handler: records the card's key and grid index as the focus anchor, then opens its
 * movie.
 */
package com.welmevex.tv.ui.library

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.common.GridFocusAnchor

internal class LibraryGridCardClick(
    private val onFocusAnchor: (GridFocusAnchor) -> Unit,
    private val card: LibraryCardModel,
    private val index: Int,
    private val onMovieClick: (Movie) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Recorded before onMovieClick runs, so the anchor is set whatever that call does.
        onFocusAnchor(GridFocusAnchor(card.key, index))
        onMovieClick(card.movie)
    }
}
