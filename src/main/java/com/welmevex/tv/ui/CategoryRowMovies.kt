/*
 * Exposes a category row's items as a lazy sequence of movies for use in flatMap.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.catalog.CategoryRowState

object CategoryRowMovies : (CategoryRowState) -> Sequence<Movie> {
    override fun invoke(it: CategoryRowState): Sequence<Movie> = it.items.asSequence()
}
