/*
 * Holds ratings in process memory in three separate maps, so a movie key can be resolved to a
 * Kinopoisk id and that id to its rating; a miss returns null and each put overwrites the earlier
 * value.
 */
package com.welmevex.tv.data.rating

class InMemoryRatingCache : RatingCache {
    private val ratings = LinkedHashMap<Int, CachedRating>()
    private val movieKeys = LinkedHashMap<String, Int>()
    private val siteRatings = LinkedHashMap<String, CachedSiteRating>()

    override fun kpRating(kpId: Int): CachedRating? = ratings[kpId]

    override fun putKpRating(kpId: Int, rating: CachedRating) {
        ratings[kpId] = rating
    }

    override fun kpIdForMovie(movieKey: String): Int? = movieKeys[movieKey]

    override fun putMovieKpId(movieKey: String, kpId: Int) {
        movieKeys[movieKey] = kpId
    }

    override fun siteRating(movieKey: String): CachedSiteRating? = siteRatings[movieKey]

    override fun putSiteRating(movieKey: String, rating: CachedSiteRating) {
        siteRatings[movieKey] = rating
    }
}
