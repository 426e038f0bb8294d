/*
 * Storage contract for ratings keyed by Kinopoisk id, the movie-key-to-id link, and per-movie site
 * ratings; getters return null when nothing is stored.
 */
package com.welmevex.tv.data.rating

interface RatingCache {
    fun kpRating(kpId: Int): CachedRating?
    fun putKpRating(kpId: Int, rating: CachedRating)

    fun kpIdForMovie(movieKey: String): Int?
    fun putMovieKpId(movieKey: String, kpId: Int)

    fun siteRating(movieKey: String): CachedSiteRating?
    fun putSiteRating(movieKey: String, rating: CachedSiteRating)
}
