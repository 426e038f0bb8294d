/*
 * Keeps one Compose state per RatingRepository.movieKey, so readers of ratingFor see later publish
 * calls. Blank keys are neither read nor stored.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.welmevex.tv.data.model.Movie
import com.welmevex.tv.data.rating.RatingRepository

internal class CatalogRatingStateStore {
    private val states = HashMap<String, MutableState<Double?>>()

    fun ratingFor(movie: Movie): Double? = ratingFor(movie.pageUrl)

    fun ratingFor(pageUrl: String): Double? {
        val key = RatingRepository.movieKey(pageUrl)
        if (key.isBlank()) return null
        // Reading creates an empty state, so a later publish updates a state that is already being
        // observed.
        return states.getOrPut(key) { mutableStateOf<Double?>(null) }.value
    }

    fun publish(pageUrl: String, rating: Double?) {
        val key = RatingRepository.movieKey(pageUrl)
        if (key.isBlank()) return
        // Zero and negative ratings become null; publishing 0.0 or null both clear the rating.
        val clean = rating?.takeIf { it > 0.0 }
        val state = states.getOrPut(key) { mutableStateOf<Double?>(null) }
        if (state.value != clean) state.value = clean
    }

    /**
     * Returns null for a key that was never read or published, and does not create a state.
     */
    internal fun stateFor(pageUrl: String): MutableState<Double?>? =
        states[RatingRepository.movieKey(pageUrl)]
}
