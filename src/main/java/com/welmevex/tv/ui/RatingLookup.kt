/*
 * Movie-to-rating function that delegates to the catalog rating store and returns whatever
 * ratingFor gives, null included.
 */
package com.welmevex.tv.ui

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.ui.catalog.CatalogRatingStateStore

private class RatingLookup(
    private val catalogRatingStore: CatalogRatingStateStore
) : (Movie) -> Double? {
    override fun invoke(movie: Movie): Double? = catalogRatingStore.ratingFor(movie)
}
